/*
 * Holds one poll's data as plain fields with getters and setters. Each of the five constructors
 * sets a different subset, and any field a constructor leaves out keeps Java's default of null, 0
 * or false. The two constructors without a colour parameter set it to "#707070", and only the
 * first constructor sets voteType to an empty string.
 */
package com.zenlavio;

public class Poll {
    private String id;
    private String org;
    private String post;
    /**
     * Stored as a double, separately from the long startTime and endTime. Only the constructors
     * that take Time set it.
     */
    private double time;
    private String color;
    private boolean isControlled;
    private long startTime, endTime;
    private double whenTime;
    private String admin;
    private String voteType;

    /**
     * Leaves time and whenTime at 0 and admin null, and is the only constructor that starts
     * voteType as "" rather than null.
     */
    public Poll(String Id, String Org, String Post, String color, long StartTime, long EndTime){
        id = Id;
        org = Org;
        post = Post;
        this.color = color;
        startTime = StartTime;
        endTime = EndTime;
        voteType = "";
        isControlled = false;
    }

    /**
     * Leaves startTime and endTime at 0 and voteType null, and is the only constructor that sets
     * admin.
     */
    public Poll(String Id, String Org, String Post, double Time, String Admin, boolean IsControlled){
        id = Id;
        org = Org;
        post = Post;
        time = Time;
        color = "#707070";
        admin = Admin;
        isControlled = IsControlled;
    }

    /**
     * The only constructor that sets whenTime. It leaves admin and voteType null.
     */
    public Poll(String Id, String Org, String Post, double Time, String color, long StartTime, long EndTime, double When, boolean IsControlled){
        id = Id;
        org = Org;
        post = Post;
        time = Time;
        this.color = color;
        startTime = StartTime;
        endTime = EndTime;
        whenTime = When;
        isControlled = IsControlled;
    }

    /**
     * Same as the nine-argument constructor except that whenTime stays 0.
     */
    public Poll(String Id, String Org, String Post, double Time, String color, long StartTime, long EndTime, boolean IsControlled){
        id = Id;
        org = Org;
        post = Post;
        time = Time;
        this.color = color;
        startTime = StartTime;
        endTime = EndTime;
        isControlled = IsControlled;
    }

    /**
     * The smallest form: no start or end times, a null voteType, and isControlled false.
     */
    public Poll(String Id, String Org, String Post, double Time){
        id = Id;
        org = Org;
        post = Post;
        time = Time;
        color = "#707070";
        isControlled = false;
    }

    /**
     * Returns "yes" or "no", not a flag. It is null unless set by the six-argument constructor
     * or by setAdmin.
     */
    public String getAdmin(){
        return admin;
    }

    public void setAdmin(String admin){
        this.admin = admin;
    }

    public String getVoteType() {
        return voteType;
    }

    public void setVoteType(String voteType) {
        this.voteType = voteType;
    }

    public boolean isControlled() {
        return isControlled;
    }

    public void setControlled(boolean controlled) {
        isControlled = controlled;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getWhenTime() {
        return whenTime;
    }

    public void setWhenTime(double whenTime) {
        this.whenTime = whenTime;
    }
}
