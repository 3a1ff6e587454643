/*
 * Plain holder for one warning's fields, filled and read directly.
 */
package model;

/** One warning from GetWarnList. */
public class WarnMessage {
    public int id;
    public String createDate;
    public String deviceDate;
    public String name;
    public String warn;
    public boolean read;
}
