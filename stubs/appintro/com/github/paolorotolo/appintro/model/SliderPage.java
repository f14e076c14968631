// Stand-in for the AppIntro library's SliderPage: the title, description, image and colours of one
// tutorial slide, handed to AppIntroFragment.newInstance.
package com.github.paolorotolo.appintro.model;

import java.io.Serializable;

public class SliderPage implements Serializable {

    private String title;
    private String description;
    private int imageDrawable;
    private int bgColor;
    private int titleColor = 0xFF000000;
    private int descColor = 0xFF000000;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getImageDrawable() { return imageDrawable; }
    public void setImageDrawable(int imageDrawable) { this.imageDrawable = imageDrawable; }
    public int getBgColor() { return bgColor; }
    public void setBgColor(int bgColor) { this.bgColor = bgColor; }
    public int getTitleColor() { return titleColor; }
    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
    public int getDescColor() { return descColor; }
    public void setDescColor(int descColor) { this.descColor = descColor; }
}
