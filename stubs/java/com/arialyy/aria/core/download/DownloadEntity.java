/*
 * Task records in this stub are Serializable and are saved as one JSON file through AriaManager.
 * Aria's DownloadEntity is Parcelable and is kept in the library's SQLite database.
 */
package com.arialyy.aria.core.download;

import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Stand-in for the downloader library (com.arialyy.aria): the record of one download task, in the
 * variant that carries a package name, game id, icon, version code, md5, an original URL (set for
 * patches) and install flags. States: -1 new, 1 waiting, 2 downloading, 3 complete, 5 installed,
 * 6 stopped, 7 failed, 8 cancelled, 10 checking.
 */
public class DownloadEntity implements Serializable {
    private String downloadUrl;
    private String downloadPath;
    private String fileName = "";
    private String packageName;
    private String gameID = "";
    private String iconUrl = "";
    private String versionCode = "";
    private String md5 = "";
    private String orignalUrl = "";
    private int state = -1;
    private long fileSize;
    private long currentProgress;
    private int errCode;
    private int failNum;
    private boolean manualPause;
    private boolean installed;
    long speed;

    /** Saves this record with the downloader's other task records. */
    public void update() {
        // Until AriaManager.getInstance has seen a Context, this stub does not save the record at
        // all. Aria writes every update to its database.
        if (AriaManager.APP != null) {
            AriaManager.getInstance(AriaManager.APP).save(this);
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /** The name given to the download, else the last part of the download path. */
    public String getFileName() {
        if (fileName != null && !fileName.equals("")) {
            return fileName;
        }
        return downloadPath == null ? "" : downloadPath.substring(downloadPath.lastIndexOf('/') + 1);
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getGameID() {
        return gameID;
    }

    public void setGameID(String gameID) {
        this.gameID = gameID;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getOrignalUrl() {
        return orignalUrl;
    }

    public void setOrignalUrl(String orignalUrl) {
        this.orignalUrl = orignalUrl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getFileSize() {
        return fileSize;
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    void setCurrentProgress(long currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getErrCode() {
        return errCode;
    }

    void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public boolean isManualPause() {
        return manualPause;
    }

    public void setManualPause(boolean manualPause) {
        this.manualPause = manualPause;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    /** Bytes per second of the running download, like "1.2MB/s". */
    public String getConvertSpeed() {
        return CommonUtil.formatFileSize(speed) + "/s";
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("downloadUrl", downloadUrl).put("downloadPath", downloadPath).put("fileName", fileName)
                    .put("packageName", packageName).put("gameID", gameID).put("iconUrl", iconUrl)
                    .put("versionCode", versionCode).put("md5", md5).put("orignalUrl", orignalUrl)
                    .put("state", state).put("fileSize", fileSize).put("currentProgress", currentProgress)
                    .put("errCode", errCode).put("failNum", failNum).put("manualPause", manualPause)
                    .put("installed", installed);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static DownloadEntity fromJson(JSONObject json) {
        DownloadEntity entity = new DownloadEntity();
        entity.downloadUrl = text(json, "downloadUrl");
        entity.downloadPath = text(json, "downloadPath");
        entity.fileName = text(json, "fileName");
        entity.packageName = text(json, "packageName");
        entity.gameID = text(json, "gameID");
        entity.iconUrl = text(json, "iconUrl");
        entity.versionCode = text(json, "versionCode");
        entity.md5 = text(json, "md5");
        entity.orignalUrl = text(json, "orignalUrl");
        entity.state = json.optInt("state", -1);
        entity.fileSize = json.optLong("fileSize");
        entity.currentProgress = json.optLong("currentProgress");
        entity.errCode = json.optInt("errCode");
        entity.failNum = json.optInt("failNum");
        entity.manualPause = json.optBoolean("manualPause");
        entity.installed = json.optBoolean("installed");
        return entity;
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
