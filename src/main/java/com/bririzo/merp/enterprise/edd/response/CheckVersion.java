package com.bririzo.merp.enterprise.edd.response;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Licence-server answer to a version request. "sections" arrives either as text or as an object
 * of named HTML parts (description, changelog...).
 */
public class CheckVersion implements Serializable {
    @SerializedName("new_version")
    private String mNewVersion;
    @SerializedName("stable_version")
    private String mStableVersion;
    @SerializedName("name")
    private String mName;
    @SerializedName("slug")
    private String mSlug;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("last_updated")
    private String mLastUpdated;
    @SerializedName("homepage")
    private String mHomepage;
    @SerializedName("package")
    private String mPackage;
    @SerializedName("download_link")
    private String mDownloadLink;
    @SerializedName("sections")
    @JsonAdapter(SectionsAdapter.class)
    private String mSections;
    @SerializedName("msg")
    private String mMessage;

    public String getNewVersion() {
        return mNewVersion;
    }

    /**
     * Page that describes the version.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Address of the package to install, or null when the server offers none.
     */
    public String getDownloadLink() {
        return mDownloadLink;
    }

    /**
     * The release notes as HTML. Never null.
     */
    public String getSections() {
        return mSections != null ? mSections : "";
    }

    /**
     * Reads "sections" as text: a string as it is, an object as its text parts one after another.
     */
    public static class SectionsAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            if (element == null || element.isJsonNull()) {
                return null;
            }
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
            if (element.isJsonObject()) {
                StringBuilder html = new StringBuilder();
                for (Map.Entry<String, JsonElement> part : element.getAsJsonObject().entrySet()) {
                    if (part.getValue().isJsonPrimitive()) {
                        html.append(part.getValue().getAsString());
                    }
                }
                return html.toString();
            }
            return element.toString();
        }
    }
}
