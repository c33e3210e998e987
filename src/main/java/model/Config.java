package model;

// The config as /get-config answers it in JSON
public class Config {
    public String default_link;
    public String tracking_url;
    public String sub_app_id;
    public String subdomain;
    public String file_name;
    public String update_url;
}
