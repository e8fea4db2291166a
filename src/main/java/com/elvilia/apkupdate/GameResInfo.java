/*
 * Plain holder for one resList entry of the config: game name, version and zip URL.
 */
package com.elvilia.apkupdate;

public class GameResInfo {
    public String name;
    public int version;
    public String url;

    public GameResInfo(String name, int version, String url) {
        this.name = name;
        this.version = version;
        this.url = url;
    }
}
