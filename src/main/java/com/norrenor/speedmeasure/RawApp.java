/*
 * Plain mutable holder describing one app and its traffic, filled either through the all-argument
 * constructor or field by field after the empty one; it has no logic of its own.
 */
package com.norrenor.speedmeasure;

public class RawApp {
    public String name;
    public String pkg;
    public String version;
    public int icon;
    public int uid;
    public long data;
    public boolean background;
    public boolean all;

    public RawApp(String name, String pkg, String version, int icon, int uid, long data, boolean background, boolean all) {
        this.name = name;
        this.pkg = pkg;
        this.version = version;
        this.icon = icon;
        this.uid = uid;
        this.data = data;
        this.background = background;
        this.all = all;
    }

    public RawApp() {
    }
}
