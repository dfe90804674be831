/*
 * Classifies downloads into five kinds from their MIME type, and gives each kind a folder under a
 * surefan directory on external storage plus a string resource for its display name.
 */
package cn.com.melvono.surefan.bean;

import android.os.Environment;

import cn.com.melvono.surefan.R;

public enum GuoType {
    APPLICATION,
    AUDIO,
    VIDEO,
    IMAGE,
    OTHER;

    private GuoType() {
    }

    /**
     * 获取文件类型对应的下载路径
     */
    public String getFileDirPath() {
        // The storage root is read on each call, so the result follows the current external
        // storage path; for example, AUDIO gives that root plus /surefan/audio.
        String downPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fileDirPath = "";
        switch (this) {
            case APPLICATION:
                fileDirPath = downPath + "/surefan" + "/application";
                break;
            case AUDIO:
                fileDirPath = downPath + "/surefan" + "/audio";
                break;
            case VIDEO:
                fileDirPath = downPath + "/surefan" + "/video";
                break;
            case IMAGE:
                fileDirPath = downPath + "/surefan" + "/image";
                break;
            case OTHER:
                fileDirPath = downPath + "/surefan" + "/other";
                break;
        }
        return fileDirPath;
    }

    /**
     * Returns a string resource id for the kind's display name, not the text itself.
     */
    public int getName() {
        int name = 0;
        switch (this) {
            case APPLICATION:
                name = R.string.type_application;
                break;
            case AUDIO:
                name = R.string.type_audio;
                break;
            case VIDEO:
                name = R.string.type_video;
                break;
            case IMAGE:
                name = R.string.type_image;
                break;
            case OTHER:
                name = R.string.type_other;
                break;
            // None of the five constants reaches this branch; like OTHER, it returns the
            // other-type string.
            default:
                name = R.string.type_other;
                break;
        }
        return name;
    }

    /**
     * Only the prefix is tested, so video/mp4 maps to VIDEO, while null, the empty string and any
     * other prefix, such as text, give OTHER.
     */
    public static GuoType getTypeByMime(String mime) {
        if (mime == null || mime.equals("")) {
            return OTHER;
        } else if (mime.startsWith("application")) {
            return APPLICATION;
        } else if (mime.startsWith("audio")) {
            return AUDIO;
        } else if (mime.startsWith("video")) {
            return VIDEO;
        } else if (mime.startsWith("image")) {
            return IMAGE;
        } else {
            return OTHER;
        }
    }
}
