/*
 * Generic response whose result payload carries the server's database names, read from the db_list
 * JSON key into a mutable list.
 */
package com.bririzo.merp.remote.dto.response.v6;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class V6DatabaseListResponse extends ErpGenericResponse<V6DatabaseListResponse.DatabaseListResponse> {

    public static class DatabaseListResponse implements Serializable {
        @SerializedName("db_list")
        private ArrayList<String> dbList;

        /**
         * Gson leaves this field null when the payload has no db_list key, so callers must check
         * for null before use.
         */
        public ArrayList<String> getDbList() {
            return dbList;
        }

        public void setDbList(ArrayList<String> dbList) {
            this.dbList = dbList;
        }
    }
}
