/*
 * Builds a request's JSON body from its public fields, leaving out blank text fields but always
 * writing the two numeric ones.
 */
package com.fentenix.mpay.network;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class InfoRequest extends BaseRequest {
    /**
     * Sets the inherited command code at construction, so every instance carries it before any
     * field is set.
     */
    public InfoRequest(){this.command= 1025;}
    public String platformId;
    public String version;
    public int seq;
    public String resolution;
    public int type;
    
    @Override
	public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // TextUtils.isEmpty treats null and "" alike, so an unset string adds no key at all.
        if (!TextUtils.isEmpty(platformId)) {
            json.put("platformid",platformId);
        }

        if (!TextUtils.isEmpty(version)) {
            json.put("version", version);
        }
        
        if (!TextUtils.isEmpty(resolution)) {
            json.put("resolution", resolution);
        }
        // Written unconditionally, so an unassigned seq or type goes out as 0.
        json.put("seq", seq);
        json.put("type", type);
        return json;
    }
    
}
