/*
 * Plain holder pairing a public integer icon with a public title string.
 */
package com.alvilia.canav;

public class Weather {
    public int icon;
    public String title;
    public Weather(){
        super();
    }
    public Weather(int icon,String title) {
        super();
        this.icon = icon;
        this.title = title;
    }
}
