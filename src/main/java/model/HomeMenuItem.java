package model;

import android.view.View;

/** One cell of Home's menu; a text of 0 marks a padding cell. */
public class HomeMenuItem {
    public int icon;
    public int text;
    public View.OnClickListener listener;
}
