/*
 * Holds a label, an image drawable name and a numeric icon id for one icon entry. The two-argument
 * constructor leaves iconId at 0.
 */
package com.velrodex.sms;

public class IconItem {
    private String text;
    private String imageName;
    private int iconId;

    public IconItem(String imageName,String text){
        this.imageName = imageName;
        this.text = text;
    }

    public IconItem(int icon_id,String imageName,String text){
        this.iconId = icon_id;
        this.imageName = imageName;
        this.text = text;
    }
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
