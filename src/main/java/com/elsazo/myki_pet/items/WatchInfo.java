/*
 * Mutable holder of one watch's settings and live state. Each field has only a getter and a
 * setter. Objects start filled: strings are empty, ints and the speed are 0, currentPosition is a
 * new ItemPath and dndMode a new Dnd. A reader can therefore chain through the nested getters
 * before any data is set. Setters do no checks, so a null or out-of-range value is stored as
 * given.
 */
package com.elsazo.myki_pet.items;

/** The watch's settings and live state, built by Utils.convertJsonToWatchInfo from watch/app-data. */
public class WatchInfo {

    /**
     * Replacing this through the setter swaps the whole object, so a reference read earlier keeps
     * the old position.
     */
    private ItemPath currentPosition = new ItemPath();
    /**
     * The two zones are kept as strings. Their accessors follow the field names as written:
     * getSafe_zone_1 and getSafeZone2.
     */
    private String safe_zone_1 = "";
    private String safeZone2 = "";
    private String lang = "";
    private String nickname = "";
    private String msisdn = "";
    private int interval;
    /**
     * dndMode holds the schedule, while dndModeActive below is a separate int. Setting one does
     * not change the other.
     */
    private Dnd dndMode = new Dnd();
    private String mailNotifications = "";
    /**
     * These mode and status ints default to 0 and are stored exactly as set.
     */
    private int autoAnswerModeActive;
    private int batterySaveMode;
    private int dndModeActive;
    private int sleepMode;
    private int wristMode;
    private int online;
    /**
     * Signal, satellite count and battery are plain ints. The accessor names follow the field
     * spellings, getGpsSatelites and getWatchBarrety.
     */
    private int gsmSignalStrength;
    private int gpsSatelites;
    private int watchBarrety;
    private double currentSpeed;
    /**
     * Kept as the string it was given; nothing here parses it as a date.
     */
    private String lastDateInfo = "";
    private String breed = "";
    private String dateOfBirth = "";
    private String sex = "";

    public ItemPath getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Stores the reference passed. A null here makes later getCurrentPosition calls return null
     * instead of the initial empty ItemPath.
     */
    public void setCurrentPosition(ItemPath currentPosition) {
        this.currentPosition = currentPosition;
    }

    public String getSafe_zone_1() {
        return safe_zone_1;
    }

    public void setSafe_zone_1(String safe_zone_1) {
        this.safe_zone_1 = safe_zone_1;
    }

    public String getSafeZone2() {
        return safeZone2;
    }

    public void setSafeZone2(String safeZone2) {
        this.safeZone2 = safeZone2;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Dnd getDndMode() {
        return dndMode;
    }

    /**
     * Same rule as the position: a null Dnd replaces the default object and is returned as null.
     */
    public void setDndMode(Dnd dndMode) {
        this.dndMode = dndMode;
    }

    public String getMailNotifications() {
        return mailNotifications;
    }

    public void setMailNotifications(String mailNotifications) {
        this.mailNotifications = mailNotifications;
    }

    public int getAutoAnswerModeActive() {
        return autoAnswerModeActive;
    }

    public void setAutoAnswerModeActive(int autoAnswerModeActive) {
        this.autoAnswerModeActive = autoAnswerModeActive;
    }

    public int getBatterySaveMode() {
        return batterySaveMode;
    }

    public void setBatterySaveMode(int batterySaveMode) {
        this.batterySaveMode = batterySaveMode;
    }

    public int getDndModeActive() {
        return dndModeActive;
    }

    public void setDndModeActive(int dndModeActive) {
        this.dndModeActive = dndModeActive;
    }

    public int getSleepMode() {
        return sleepMode;
    }

    public void setSleepMode(int sleepMode) {
        this.sleepMode = sleepMode;
    }

    public int getWristMode() {
        return wristMode;
    }

    public void setWristMode(int wristMode) {
        this.wristMode = wristMode;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getGsmSignalStrength() {
        return gsmSignalStrength;
    }

    public void setGsmSignalStrength(int gsmSignalStrength) {
        this.gsmSignalStrength = gsmSignalStrength;
    }

    public int getGpsSatelites() {
        return gpsSatelites;
    }

    public void setGpsSatelites(int gpsSatelites) {
        this.gpsSatelites = gpsSatelites;
    }

    public int getWatchBarrety() {
        return watchBarrety;
    }

    public void setWatchBarrety(int watchBarrety) {
        this.watchBarrety = watchBarrety;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public String getLastDateInfo() {
        return lastDateInfo;
    }

    public void setLastDateInfo(String lastDateInfo) {
        this.lastDateInfo = lastDateInfo;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
