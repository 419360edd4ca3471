/*
 * Builds the request descriptions an Android client passes to its networking layer. Each nested
 * endpoint class pairs a numeric request code with a buildBundle method. That method packs the
 * code, an absolute URL, the HTTP method and a fixed cache switch into a Bundle under fixed
 * "key_..." names, plus a form body and an upload list when the caller supplies them. Form fields
 * pass through buildMultipartBody, which turns the caller's map into multipart text using the
 * boundary constants declared at the top level. The builders keep no state and can be called in
 * any order, each returning a fresh Bundle. Several endpoints share one URL, so the request code
 * is often the only entry that tells their bundles apart.
 */
package com.melvera.redkangaroo.family;

import android.os.Bundle;
import android.util.Log;

import com.melvera.redkangaroo.family.model.UploadFile;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ApiRequests {


    /**
     * Every builder except ImageSearch appends its path directly to this prefix, so changing it
     * moves all of those requests at once. The paths all begin with a slash, so this value must
     * not end with one or the URLs get a double slash. Worked example: baseUrl +
     * "/token/verify.json" gives the prefix followed by /token/verify.json.
     */
    public static final String baseUrl = "http://server.example:8080/api";
    public static final String homeFilesUrl = "http://server.example:8080/files/home2";
    public static final String xuexiFilesUrl = "http://files.example";
    public static final String androidActivUrl = "http://server.example:8080/files/android_activ";
    public static final String familyUrl = "http://family.example/jf.html";


    /**
     * Writes one form-data part per map entry: a delimiter line of two dashes, the boundary and
     * CRLF, then a Content-Disposition header naming the key, a blank line, and finally the
     * value's text followed by CRLF. Parts come out in HashMap iteration order, which is not the
     * order the caller inserted them. No part carries a Content-Type or filename, and the method
     * writes no closing delimiter line. Every builder below calls it only with a non-null,
     * non-empty map.
     */
    public static final String buildMultipartBody(HashMap<String, Object> data) {
        // For an empty map the loop never runs and nothing is appended. For a null map, entrySet
        // would throw, which is why each caller checks for null first.
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // These three appends write the same characters as the partBoundary constant: two
            // dashes, the boundary, then CRLF. Each part, including the first, is preceded by this
            // line.
            sb.append("--");
            sb.append(boundary);
            sb.append(lineBreak);

            // The key goes between the quotes unescaped, so a key must not contain a double quote,
            // CR or LF, or the header line is cut short. Worked example: key "uid" produces
            // Content-Disposition: form-data; name="uid" followed by CRLF.
            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineBreak);
            // This empty line ends the part's headers. Without it, the value line would be parsed
            // as a further header instead of the part's content.
            sb.append(lineBreak);

            // String concatenation calls toString on the value, so an Integer 7 becomes the text 7
            // and a null value becomes the four characters null. Worked example: the map {"uid":
            // 7} yields the delimiter line, the header for uid, an empty line, then 7 and CRLF.
            sb.append(entry.getValue() + lineBreak);
        }

        // The whole body is returned as one String, so the map can change afterwards without
        // affecting a bundle that already holds this text.
        String body = sb.toString();
        return body;
    }

    public static final int zeroValue = 0;

    public static final String multipartContentType = "multipart/form-data";

    public static final String partPrefix = "--";

    /**
     * Shared by buildMultipartBody, partBoundary and closingBoundary. A field value must not
     * contain this text, or a multipart reader would treat the value as split at that point.
     */
    public static final String boundary = "-----------------------------7db372eb000e2";

    /**
     * Carriage return followed by line feed. Every delimiter, header, blank separator and value
     * line built in this file ends with this pair rather than a bare line feed.
     */
    public static final String lineBreak = "\r\n";

    /**
     * Worked example: the two dashes of partPrefix, then boundary, then CRLF. buildMultipartBody
     * writes exactly this sequence before each part.
     */
    public static final String partBoundary = partPrefix + boundary + lineBreak;

    /**
     * Differs from partBoundary only by a second pair of dashes before the CRLF.
     * buildMultipartBody never appends it, so a body built there ends with the last value's CRLF.
     */
    public static final String closingBoundary = partPrefix + boundary + partPrefix + lineBreak;

//Token
    /**
     * Token
     */
    public static final class TokenApi {

        /**
         * TokenVerify
         */
        public static final class TokenVerify {

            /**
             * token校验
             */
            public static final int requestCode = 1;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * token校验
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // The request code goes into the bundle under key_request_code. Keep it unique
                // across this file: several builders share a URL and identical layout, and this
                // number is the only entry that separates their bundles.
                int request_code = requestCode;
                // Concatenation only, with no encoding step, so the path must already be a valid
                // URL path. This one gives baseUrl followed by /token/verify.json.
                String url = baseUrl + "/token/verify.json";
                String method = "POST";

                // A new Bundle is made on every call and nothing is cached, so a caller may add
                // entries to the result without affecting later calls.
                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // The cache flag is fixed per endpoint and never taken from the caller. For this
                // token check it is true.
                boolean no_cache = true;

                // Both checks are needed. The null check keeps buildMultipartBody from throwing,
                // and the size check keeps an empty map from adding a key_data entry with no
                // parts. With either case, key_data is simply absent from the bundle.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // Written on every path, whether or not key_data was added. A reader can therefore
                // always expect key_no_cache to be present.
                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//User
    /**
     * User
     */
    public static final class UserApi {

        /**
         * UserRegister
         */
        public static final class UserRegister {

            /**
             * 用户注册
             */
            public static final int requestCode = 100;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 103;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 104;

            /**
             * 用户注册
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Assembles a POST for /user/register.zs.json under request code 100. The builder
                // takes only a form map, with no upload list, so any profile image must go through
                // an update builder instead.
                int request_code = requestCode;
                String url = baseUrl + "/user/register.zs.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // Register is the only builder in the user group with key_no_cache false; login,
                // update, reset and change password all set it true.
                boolean no_cache = false;

                // Each map entry becomes one multipart part in key_data. Worked example: a
                // two-entry map yields two delimiter-header-value blocks in HashMap order. A null
                // or empty map leaves key_data absent.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * UserLogin
         */
        public static final class UserLogin {

            /**
             * 登录
             */
            public static final int requestCode = 101;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 100;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 105;

            /**
             * Extra result code
             */
            public static final int extraCodeF = 106;

            /**
             * 登录
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 101 with /user/login.zs.json. The bundle layout matches
                // UserRegister except that key_no_cache is true here.
                int request_code = requestCode;
                String url = baseUrl + "/user/login.zs.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                // The encoded body is stored as a String, not as the map itself. Changes the
                // caller makes to data after this call therefore do not reach the bundle.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * UserUpdateAlt
         */
        public static final class UserUpdateAlt {

            /**
             * 添加用户信息
             */
            public static final int requestCode = 102;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 105;

            /**
             * 添加用户信息
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Posts to /user/update.zs.json, the same URL and layout UserUpdate uses. Only
                // key_request_code differs, 102 here against 105 there, so a reader must rely on
                // that number to know which builder produced the bundle.
                int request_code = requestCode;
                String url = baseUrl + "/user/update.zs.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                // Form fields and files are stored under separate keys. The files are not folded
                // into the multipart text that buildMultipartBody returns.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // This compiles only because UploadFile implements Parcelable, which
                // putParcelableArrayList requires. A null or empty list leaves key_files absent,
                // so a reader must treat a missing key as no files rather than as an error.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * UserResetPassword
         */
        public static final class UserResetPassword {

            /**
             * 重置用户密码
             */
            public static final int requestCode = 103;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 重置用户密码
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 103 for /user/resetpassword.json. Unlike most user paths, this one
                // has no .zs segment before .json, so do not copy a neighbouring path when editing
                // it.
                int request_code = requestCode;
                String url = baseUrl + "/user/resetpassword.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // key_no_cache is true, as for login, third-party login and password change.
                boolean no_cache = true;

                // With no entries, the bundle carries only the code, URL, method and cache flag,
                // and nothing describes a body.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * UserLoginThird
         */
        public static final class UserLoginThird {

            /**
             * 第三方登陆
             */
            public static final int requestCode = 104;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 第三方登陆
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 104 for /user/login.third.zs.json. It uses the same form-only
                // layout as UserLogin, with no upload list.
                int request_code = requestCode;
                String url = baseUrl + "/user/login.third.zs.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                // Checking only for null would let an empty map through and add a key_data entry
                // with no parts. The size test prevents that.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * UserUpdate
         */
        public static final class UserUpdate {

            /**
             * 用户更新
             */
            public static final int requestCode = 105;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 105;

            /**
             * 用户更新
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 105 on /user/update.zs.json, laid out exactly like UserUpdateAlt,
                // including the optional key_files list. If the update endpoint's bundle shape
                // changes, both builders need the same edit.
                int request_code = requestCode;
                String url = baseUrl + "/user/update.zs.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // An empty attachments list is treated like null, producing no key_files entry, so
                // a form-only update can pass either.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * UserChangePassword
         */
        public static final class UserChangePassword {

            /**
             * 用户修改密码
             */
            public static final int requestCode = 106;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 用户修改密码
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 106 targets /user/changepassword.zs.json with a form-only POST body
                // and no file list.
                int request_code = requestCode;
                String url = baseUrl + "/user/changepassword.zs.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // The flag is fixed to true, and the caller cannot change it because the builder
                // accepts only the data map.
                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//Class
    /**
     * Class
     */
    public static final class ClassApi {

        /**
         * ClassCreate
         */
        public static final class ClassCreate {

            /**
             * 创建班级
             */
            public static final int requestCode = 200;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 创建班级
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 200 starts the class group, whose codes run without gaps from 200
                // to 205. This create call accepts both form fields and an optional upload list.
                int request_code = requestCode;
                String url = baseUrl + "/class/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // key_no_cache is true for create, update, delete and add-teacher in this group,
                // and false for the two reads, querybytid and get.
                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // The same size test as for data applies, so an empty list adds nothing and the
                // key stays absent.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassQueryByTid
         */
        public static final class ClassQueryByTid {

            /**
             * 按用户ID查询班级
             */
            public static final int requestCode = 201;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 按用户ID查询班级
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 201 for /class/querybytid.json. The builder takes only the form
                // map, so any identifier the query needs must be put into data by the caller.
                int request_code = requestCode;
                String url = baseUrl + "/class/querybytid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // A read endpoint in this group, so key_no_cache is false here.
                boolean no_cache = false;

                // A query with no parameters produces a bundle with no key_data at all, rather
                // than a body with no parts.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassGet
         */
        public static final class ClassGet {

            /**
             * 获取班级详情
             */
            public static final int requestCode = 202;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取班级详情
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 202 for /class/get.json. It has the same shape as ClassQueryByTid
                // and is likewise marked key_no_cache false.
                int request_code = requestCode;
                String url = baseUrl + "/class/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                // Any value type may go in the map, since each is rendered through toString.
                // Worked example: an Integer 12 is sent as the text 12, and a Long 12 looks
                // identical.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassUpdate
         */
        public static final class ClassUpdate {

            /**
             * 更新班级信息操作
             */
            public static final int requestCode = 203;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 更新班级信息操作
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 203 posts form fields and optional files to /class/update.json. The
                // layout mirrors ClassCreate, with only the URL and code changed.
                int request_code = requestCode;
                String url = baseUrl + "/class/update.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // Files travel under key_files, apart from the form text, and only when the list
                // has at least one element.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassDelete
         */
        public static final class ClassDelete {

            /**
             * 解散班级
             */
            public static final int requestCode = 204;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 解散班级
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 204 for /class/delete.json. The POST is form-only and key_no_cache
                // is true.
                int request_code = requestCode;
                String url = baseUrl + "/class/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                // Without entries, the bundle holds only code, URL, method and cache flag.
                // Whatever identifies the class to delete has to arrive through data.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassAddTeacher
         */
        public static final class ClassAddTeacher {

            /**
             * 添加教师
             */
            public static final int requestCode = 205;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 116;

            /**
             * 添加教师
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 205 for /class/addteacher.json, a form-only POST with key_no_cache
                // true. The highest code in the class group.
                int request_code = requestCode;
                String url = baseUrl + "/class/addteacher.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//Children
    /**
     * Children
     */
    public static final class ChildrenApi {

        /**
         * ChildrenCreate
         */
        public static final class ChildrenCreate {

            /**
             * 孩子注册
             */
            public static final int requestCode = 300;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 孩子注册
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 300 opens the children group, which runs from 300 to 307. This
                // create call accepts both form fields and an optional upload list.
                int request_code = requestCode;
                String url = baseUrl + "/children/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // Writes in this group (create, update, delete, enter and leave class) set
                // key_no_cache true; the three reads set it false.
                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // key_files is added only when at least one UploadFile is present. A null or empty
                // list produces the same bundle as a form-only call.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ChildrenQueryByCid
         */
        public static final class ChildrenQueryByCid {

            /**
             * 根据班级ID查询孩子
             */
            public static final int requestCode = 301;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据班级ID查询孩子
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 301 for /children/querybycid.json, a form-only read with
                // key_no_cache false.
                int request_code = requestCode;
                String url = baseUrl + "/children/querybycid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                // A null map is accepted and simply yields a bundle without key_data.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ChildrenQueryByPid
         */
        public static final class ChildrenQueryByPid {

            /**
             * 根据家长ID(parentId)全局查询孩子
             */
            public static final int requestCode = 302;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据家长ID(parentId)全局查询孩子
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 302 for /children/querybypid.json. The map is the only input, so
                // the parent identifier the path refers to has to be supplied inside data.
                int request_code = requestCode;
                String url = baseUrl + "/children/querybypid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // key_no_cache is false, like the other two children reads.
                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ChildrenGet
         */
        public static final class ChildrenGet {

            /**
             * 获取孩子详情
             */
            public static final int requestCode = 303;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取孩子详情
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 303 for /children/get.json. This form-only read leaves key_no_cache
                // false.
                int request_code = requestCode;
                String url = baseUrl + "/children/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                // Entries are written in HashMap order, so the caller cannot control the order of
                // the parts.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ChildrenUpdate
         */
        public static final class ChildrenUpdate {

            /**
             * 更新孩子信息操作
             */
            public static final int requestCode = 304;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 更新孩子信息操作
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 304 posts to /children/update.json with optional files. The shape
                // is the same as ChildrenCreate.
                int request_code = requestCode;
                String url = baseUrl + "/children/update.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // As in every builder that takes files, the list is stored as given under
                // key_files, and only when it has elements.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ChildrenDelete
         */
        public static final class ChildrenDelete {

            /**
             * 删除孩子
             */
            public static final int requestCode = 305;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 删除孩子
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 305 for /children/delete.json. The POST is form-only with
                // key_no_cache true.
                int request_code = requestCode;
                String url = baseUrl + "/children/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ChildrenEnterClass
         */
        public static final class ChildrenEnterClass {

            /**
             * 加入班级操作
             */
            public static final int requestCode = 306;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 142;

            /**
             * 加入班级操作
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 306 for /children/enterclass.json. It accepts an upload list like
                // the create and update calls in this group.
                int request_code = requestCode;
                String url = baseUrl + "/children/enterclass.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // An enter-class call made without files passes null or an empty list, and both
                // leave key_files absent.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ChildrenLeaveClass
         */
        public static final class ChildrenLeaveClass {

            /**
             * 退出班级操作
             */
            public static final int requestCode = 307;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 退出班级操作
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 307 for /children/leaveclass.json, the last children code. Same
                // layout as ChildrenEnterClass, including the optional key_files.
                int request_code = requestCode;
                String url = baseUrl + "/children/leaveclass.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//Slide
    /**
     * Slide
     */
    public static final class SlideApi {

        /**
         * SlideCategoryCreate
         */
        public static final class SlideCategoryCreate {

            /**
             * 创建幻灯片分类
             */
            public static final int requestCode = 400;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 创建幻灯片分类
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 400 begins the slide group, whose codes run from 400 to 415 without
                // gaps. This one posts to /slidecategory/create.json with a form-only body.
                int request_code = requestCode;
                String url = baseUrl + "/slidecategory/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // key_no_cache is true for category creation, while the category list reads set it
                // false.
                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCategoryListL
         */
        public static final class SlideCategoryListL {

            /**
             * 获取班级下的幻灯片分类列表
             */
            public static final int requestCode = 401;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取班级下的幻灯片分类列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 401 for /slidecategory/list.json. SlideCategoryListM, code 415,
                // posts to the same URL with the same layout, so only the request code separates
                // the two bundles.
                int request_code = requestCode;
                String url = baseUrl + "/slidecategory/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // A list read, so key_no_cache is false.
                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCreate
         */
        public static final class SlideCreate {

            /**
             * 创建幻灯片
             */
            public static final int requestCode = 402;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 创建幻灯片
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 402 for /slide/create.json, with form fields and optional files.
                // Unlike SlideUpdate, it does not set key_long_task.
                int request_code = requestCode;
                String url = baseUrl + "/slide/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // The list goes in under key_files only when it holds at least one file.
                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideQueryByTid
         */
        public static final class SlideQueryByTid {

            /**
             * 根据用户获取幻灯片列表
             */
            public static final int requestCode = 403;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据用户获取幻灯片列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                // Request code 403 for /slide/querybytid.json. The extra auto_load argument is
                // stored as given under key_auto_load.
                int request_code = requestCode;
                String url = baseUrl + "/slide/querybytid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                // Written unconditionally, before the optional body, so the key is present in
                // every bundle this builder returns, whatever the data map holds.
                b.putBoolean("key_auto_load", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideQueryByCid
         */
        public static final class SlideQueryByCid {

            /**
             * 根据班级id获取幻灯片列表
             */
            public static final int requestCode = 404;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据班级id获取幻灯片列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                // Request code 404 for /slide/querybycid.json. auto_load is handled as in
                // SlideQueryByTid, under key_auto_load and always present.
                int request_code = requestCode;
                String url = baseUrl + "/slide/querybycid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_auto_load", auto_load);

                // Both slide query builders leave key_no_cache false.
                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideUpdate
         */
        public static final class SlideUpdate {

            /**
             * 更新幻灯片
             */
            public static final int requestCode = 405;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 更新幻灯片
             * @param data the request parameters
             * @param attachments files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> attachments) {

                // Request code 405 for /slide/update.json, with form fields and optional files.
                int request_code = requestCode;
                String url = baseUrl + "/slide/update.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                // Only a few builders set key_long_task: this one, ActivityAttend, and the
                // motherbox create, read and get calls. Where it appears it is always true; every
                // other builder leaves it out.
                b.putBoolean("key_long_task", true);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                if (attachments != null && attachments.size() > 0) {
                    b.putParcelableArrayList("key_files", attachments);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideDelete
         */
        public static final class SlideDelete {

            /**
             * 删除幻灯片
             */
            public static final int requestCode = 406;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 102;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 115;

            /**
             * 删除幻灯片
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 406 for /slide/delete.json. The POST is form-only with key_no_cache
                // true.
                int request_code = requestCode;
                String url = baseUrl + "/slide/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCollectAdd
         */
        public static final class SlideCollectAdd {

            /**
             * 收藏幻灯片
             */
            public static final int requestCode = 407;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 收藏幻灯片
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 407 for /slidecollect/add.json. SlideCollectRemove, code 408, uses
                // the matching remove path with the same layout.
                int request_code = requestCode;
                String url = baseUrl + "/slidecollect/add.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // Both collect add and collect remove set key_no_cache true.
                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCollectRemove
         */
        public static final class SlideCollectRemove {

            /**
             * 取消收藏幻灯片
             */
            public static final int requestCode = 408;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 取消收藏幻灯片
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 408 for /slidecollect/remove.json. The builder takes only the form
                // map.
                int request_code = requestCode;
                String url = baseUrl + "/slidecollect/remove.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCollectQueryByUser
         */
        public static final class SlideCollectQueryByUser {

            /**
             * SlideCollectQueryByUser
             */
            public static final int requestCode = 409;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * SlideCollectQueryByUser
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 409 for /slidecollect/querybyuser.json. As a read, it leaves
                // key_no_cache false, unlike the add and remove calls.
                int request_code = requestCode;
                String url = baseUrl + "/slidecollect/querybyuser.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideGet
         */
        public static final class SlideGet {

            /**
             * 获取幻灯片详情
             */
            public static final int requestCode = 410;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 115;

            /**
             * 获取幻灯片详情
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean flag_confirm, boolean auto_load, HashMap<String, Object> data) {

                // Request code 410 for /slide/get.json. Two caller flags are stored on every call:
                // flag_confirm under key_flag and auto_load under key_auto_load.
                int request_code = requestCode;
                String url = baseUrl + "/slide/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                // Both parameters are booleans, so swapping them at a call site still compiles but
                // swaps the values stored under key_flag and key_auto_load. flag_confirm comes
                // first.
                b.putBoolean("key_flag", flag_confirm);
                b.putBoolean("key_auto_load", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideLike
         */
        public static final class SlideLike {

            /**
             * 喜欢某幻灯片
             */
            public static final int requestCode = 411;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 115;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 140;

            /**
             * 喜欢某幻灯片
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 411 posts to /ilike/like.json, which BookLike, code 608, also uses.
                // Nothing in the URL names the item type, so the two bundles differ only in their
                // request code and the caller's data.
                int request_code = requestCode;
                String url = baseUrl + "/ilike/like.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // key_no_cache is false for like and dislike, in both the slide and book groups.
                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideDislike
         */
        public static final class SlideDislike {

            /**
             * 不喜欢某幻灯片
             */
            public static final int requestCode = 412;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 115;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 141;

            /**
             * 不喜欢某幻灯片
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 412 posts to /ilike/dislike.json. It shares that URL with
                // BookDislike, code 609, just as SlideLike shares its URL with BookLike.
                int request_code = requestCode;
                String url = baseUrl + "/ilike/dislike.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCommentQueryBySlide
         */
        public static final class SlideCommentQueryBySlide {

            /**
             * SlideCommentQueryBySlide
             */
            public static final int requestCode = 413;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * SlideCommentQueryBySlide
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 413 for /slidecomment/querybyslide.json, a form-only read with
                // key_no_cache false.
                int request_code = requestCode;
                String url = baseUrl + "/slidecomment/querybyslide.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCommentCreate
         */
        public static final class SlideCommentCreate {

            /**
             * 评论幻灯片
             */
            public static final int requestCode = 414;

            public static final int offValue = 130;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 115;

            /**
             * 评论幻灯片
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 414 for /slidecomment/create.json. key_no_cache is false, as in the
                // like and dislike builders of this group.
                int request_code = requestCode;
                String url = baseUrl + "/slidecomment/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                // The comment text itself travels as an ordinary form part, rendered with toString
                // like any other value.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * SlideCategoryListM
         */
        public static final class SlideCategoryListM {

            /**
             * 获取班级下的幻灯片分类列表
             */
            public static final int requestCode = 415;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取班级下的幻灯片分类列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 415 sends the same /slidecategory/list.json request as
                // SlideCategoryListL, code 401, and the two builders are otherwise identical.
                int request_code = requestCode;
                String url = baseUrl + "/slidecategory/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//TeacherLog
    /**
     * TeacherLog
     */
    public static final class TeacherLogApi {

        /**
         * TeacherLogCreate
         */
        public static final class TeacherLogCreate {

            /**
             * 创建教师日志
             */
            public static final int requestCode = 500;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 创建教师日志
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 500 for /teacherlog/create.json, the first of four codes, 500 to
                // 503. In this group, create and querybytid set key_no_cache false while update
                // and delete set it true.
                int request_code = requestCode;
                String url = baseUrl + "/teacherlog/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                // This group never carries files; every builder takes only the form map.
                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * TeacherLogQueryByTid
         */
        public static final class TeacherLogQueryByTid {

            /**
             * 根据老师ID获取日志
             */
            public static final int requestCode = 501;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据老师ID获取日志
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 501 for /teacherlog/querybytid.json, a form-only read.
                int request_code = requestCode;
                String url = baseUrl + "/teacherlog/querybytid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * TeacherLogUpdate
         */
        public static final class TeacherLogUpdate {

            /**
             * 更新教师日志信息
             */
            public static final int requestCode = 502;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 更新教师日志信息
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 502 for /teacherlog/update.json. The update is form-only with
                // key_no_cache true.
                int request_code = requestCode;
                String url = baseUrl + "/teacherlog/update.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * TeacherLogDelete
         */
        public static final class TeacherLogDelete {

            /**
             * 删除教师日志
             */
            public static final int requestCode = 503;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 删除教师日志
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 503 for /teacherlog/delete.json, the last code in the teacher-log
                // group.
                int request_code = requestCode;
                String url = baseUrl + "/teacherlog/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//Book
    /**
     * Book
     */
    public static final class BookApi {

        /**
         * BookCategoryList
         */
        public static final class BookCategoryList {

            /**
             * 教材分类列表
             */
            public static final int requestCode = 600;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 教材分类列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 600 begins the book group, which runs from 600 to 612, with
                // /bookcategory/list.json as a form-only read.
                int request_code = requestCode;
                String url = baseUrl + "/bookcategory/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookQueryByCid
         */
        public static final class BookQueryByCid {

            /**
             * 根据分类ID查询教材
             */
            public static final int requestCode = 601;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据分类ID查询教材
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                // Request code 601 for /book/querybycid.json. auto_load is stored under
                // key_auto_load, as in the slide queries.
                int request_code = requestCode;
                String url = baseUrl + "/book/querybycid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_auto_load", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookCollectAdd
         */
        public static final class BookCollectAdd {

            /**
             * 收藏教材
             */
            public static final int requestCode = 602;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 收藏教材
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 602 for /bookcollect/add.json. Collect add and remove are the only
                // book builders with key_no_cache true.
                int request_code = requestCode;
                String url = baseUrl + "/bookcollect/add.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookCollectRemove
         */
        public static final class BookCollectRemove {

            /**
             * 取消收藏教材
             */
            public static final int requestCode = 603;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 取消收藏教材
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 603 for /bookcollect/remove.json, the same layout as
                // BookCollectAdd.
                int request_code = requestCode;
                String url = baseUrl + "/bookcollect/remove.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookCollectQueryByUser
         */
        public static final class BookCollectQueryByUser {

            /**
             * 查询用户收藏的教材
             */
            public static final int requestCode = 604;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 查询用户收藏的教材
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                // Request code 604 for /bookcollect/querybyuser.json, another list with auto_load
                // under key_auto_load.
                int request_code = requestCode;
                String url = baseUrl + "/bookcollect/querybyuser.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_auto_load", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookHotList
         */
        public static final class BookHotList {

            /**
             * 热门教材列表
             */
            public static final int requestCode = 605;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 热门教材列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 605 for /bookhot/list.json. It takes no auto_load argument, unlike
                // the querybycid and collect-query lists.
                int request_code = requestCode;
                String url = baseUrl + "/bookhot/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookNewList
         */
        public static final class BookNewList {

            /**
             * 新上教材列表
             */
            public static final int requestCode = 606;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 新上教材列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 606 for /booknew/list.json, the same layout as BookHotList.
                int request_code = requestCode;
                String url = baseUrl + "/booknew/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookGet
         */
        public static final class BookGet {

            /**
             * 获取教材详情
             */
            public static final int requestCode = 607;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取教材详情
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean flag_confirm, boolean auto_load, HashMap<String, Object> data) {

                // Request code 607 for /book/get.json. It takes flag_confirm and auto_load in that
                // order and stores them under key_flag and key_auto_load, exactly as SlideGet
                // does.
                int request_code = requestCode;
                String url = baseUrl + "/book/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", flag_confirm);
                b.putBoolean("key_auto_load", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookLike
         */
        public static final class BookLike {

            /**
             * 喜欢某教材
             */
            public static final int requestCode = 608;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 113;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 140;

            /**
             * 喜欢某教材
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 608 on /ilike/like.json, a URL shared with SlideLike (411); the
                // request code separates the two.
                int request_code = requestCode;
                String url = baseUrl + "/ilike/like.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookDislike
         */
        public static final class BookDislike {

            /**
             * 不喜欢某教材
             */
            public static final int requestCode = 609;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 113;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 141;

            /**
             * 不喜欢某教材
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 609 on /ilike/dislike.json, a URL shared with SlideDislike (412).
                int request_code = requestCode;
                String url = baseUrl + "/ilike/dislike.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookCommentQueryByBook
         */
        public static final class BookCommentQueryByBook {

            /**
             * BookCommentQueryByBook
             */
            public static final int requestCode = 610;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * BookCommentQueryByBook
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 610 for /bookcomment/querybybook.json, a form-only read.
                int request_code = requestCode;
                String url = baseUrl + "/bookcomment/querybybook.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookCommentCreate
         */
        public static final class BookCommentCreate {

            /**
             * 评论教材
             */
            public static final int requestCode = 611;

            public static final int offValue = 130;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 113;

            /**
             * 评论教材
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 611 for /bookcomment/create.json. key_no_cache is false, as for
                // slide comments.
                int request_code = requestCode;
                String url = baseUrl + "/bookcomment/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * BookRead
         */
        public static final class BookRead {

            /**
             * 正在读这本书
             */
            public static final int requestCode = 612;

            public static final int offValue = 130;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 113;

            /**
             * 正在读这本书
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 612 for /book/read.json. The POST is form-only with key_no_cache
                // false.
                int request_code = requestCode;
                String url = baseUrl + "/book/read.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//ClassShare
    /**
     * ClassShare
     */
    public static final class ClassShareApi {

        /**
         * ClassShareCreate
         */
        public static final class ClassShareCreate {

            /**
             * 创建班级共享
             */
            public static final int requestCode = 700;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 创建班级共享
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 700 for /classshare/create.json. In the class-share group, create
                // and delete set key_no_cache true and the two reads set it false.
                int request_code = requestCode;
                String url = baseUrl + "/classshare/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassShareQueryByCid
         */
        public static final class ClassShareQueryByCid {

            /**
             * 根据班级ID获取共享列表
             */
            public static final int requestCode = 701;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据班级ID获取共享列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 701 for /classshare/querybycid.json, a form-only read.
                int request_code = requestCode;
                String url = baseUrl + "/classshare/querybycid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassShareGet
         */
        public static final class ClassShareGet {

            /**
             * 获取某个班级共享详情
             */
            public static final int requestCode = 702;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取某个班级共享详情
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 702 for /classshare/get.json.
                int request_code = requestCode;
                String url = baseUrl + "/classshare/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ClassShareDelete
         */
        public static final class ClassShareDelete {

            /**
             * 删除班级共享分享
             */
            public static final int requestCode = 703;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 删除班级共享分享
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 703 for /classshare/delete.json, the last class-share code.
                int request_code = requestCode;
                String url = baseUrl + "/classshare/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//ReadLog
    /**
     * ReadLog
     */
    public static final class ReadLogApi {

        /**
         * ReadLogCreate
         */
        public static final class ReadLogCreate {

            /**
             * 创建阅读记录
             */
            public static final int requestCode = 801;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 100;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 104;

            /**
             * 创建阅读记录
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 801 for /readlog/create.json. It is the only builder in its group,
                // and its code is 801 rather than 800.
                int request_code = requestCode;
                String url = baseUrl + "/readlog/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                // key_no_cache is true for this create call.
                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//Coupon
    /**
     * Coupon
     */
    public static final class CouponApi {

        /**
         * CouponActivate
         */
        public static final class CouponActivate {

            /**
             * 激活优惠券
             */
            public static final int requestCode = 900;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * Extra result code
             */
            public static final int extraCodeD = 117;

            /**
             * Extra result code
             */
            public static final int extraCodeE = 118;

            /**
             * Extra result code
             */
            public static final int extraCodeF = 119;

            /**
             * Extra result code
             */
            public static final int extraCodeG = 120;

            /**
             * 激活优惠券
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 900 for /coupon/activate.json. All three coupon builders keep
                // key_no_cache false.
                int request_code = requestCode;
                String url = baseUrl + "/coupon/activate.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * CouponByUser
         */
        public static final class CouponByUser {

            /**
             * 根据用户ID查询相应的所有优惠券
             */
            public static final int requestCode = 901;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 根据用户ID查询相应的所有优惠券
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 901 for /coupon/getcouponbyuser.json. The path is getcouponbyuser,
                // not querybyuser as in other groups.
                int request_code = requestCode;
                String url = baseUrl + "/coupon/getcouponbyuser.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * CouponSmsGet
         */
        public static final class CouponSmsGet {

            /**
             * 短信获取优惠券
             */
            public static final int requestCode = 902;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 短信获取优惠券
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 902 posts to /sms/getcoupon.json, a path outside the coupon prefix
                // even though the builder sits in this group.
                int request_code = requestCode;
                String url = baseUrl + "/sms/getcoupon.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//videoList
    /**
     * videoList
     */
    public static final class SearchApi {

//teacherLogIndex
        /**
         * teacherLogIndex
         */
        public static final class TeacherLogSearch {

            /**
             * teacherLogIndex
             */
            public static final int requestCode = 1003;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * teacherLogIndex搜索
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {
                // Builds the same bundle shape as the other builders but writes the code, URL and
                // method directly instead of through locals. Request code 1003 for
                // /teacherLogIndex/search.json.
                Bundle b = new Bundle();

                b.putInt("key_request_code", requestCode);
                // The index segment is written in camel case, so the path has to keep exactly this
                // spelling.
                b.putString("key_url", baseUrl + "/teacherLogIndex/search.json");
                b.putString("key_request_method", "POST");

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // The literal true is written for key_no_cache in every builder of this search
                // group.
                b.putBoolean("key_no_cache", true);

                return b;
            }

        }

//bookIndex
        /**
         * bookIndex
         */
        public static final class BookIndexSearch {

            /**
             * bookIndex
             */
            public static final int requestCode = 1002;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * bookIndex搜索
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {
                // Request code 1002 for /bookIndex/search.json, with the same inline layout as
                // TeacherLogSearch.
                Bundle b = new Bundle();

                b.putInt("key_request_code", requestCode);
                b.putString("key_url", baseUrl + "/bookIndex/search.json");
                b.putString("key_request_method", "POST");

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", true);

                return b;
            }

        }

//slideIndex
        /**
         * slideIndex
         */
        public static final class SlideIndexSearch {

            /**
             * slideIndex
             */
            public static final int requestCode = 1001;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * slideIndex搜索
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {
                // Request code 1001 for /slideIndex/search.json. Codes in this group are declared
                // out of numeric order (1003, 1002, 1001, 1004, 1005), so look them up by class
                // rather than by position.
                Bundle b = new Bundle();

                b.putInt("key_request_code", requestCode);
                b.putString("key_url", baseUrl + "/slideIndex/search.json");
                b.putString("key_request_method", "POST");

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", true);

                return b;
            }

        }

        /**
         * ImageSearch
         */
        public static final class ImageSearch {

            /**
             * ImageSearch
             */
            public static final int requestCode = 1004;

            /**
             * An absolute URL, not built on baseUrl. It holds two format slots filled left to
             * right by String.format: %d takes the integer page and %s takes the already-encoded
             * word.
             */
            public static final String urlTemplate = "http://image.baidu.com/i?tn=baiduimagejson&width=&height=&ie=utf-8&ic=0" +
                        "&rn=30&istype=2&ct=201326592&pn=%d&word=%s";

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * ImageSearch搜索
             * @param name the search word
             * @param page the value of the pn parameter
             */
            public static final Bundle buildImageSearchBundle(String name, int page) {
                // The only builder here that takes a search word and a page number instead of a
                // data map, and the only one that uses GET with no key_data.
                Bundle b = new Bundle();

                b.putInt("key_request_code", requestCode);

                // The page must be the first argument, because %d rejects a String and
                // String.format would throw. Worked example: page 2 produces pn=2 followed by
                // &word= and the result of AppUtils.encode for the name.
                String url = String.format(urlTemplate, page, AppUtils.encode(name));
                b.putString("key_url", url);

                // With GET, every parameter is already in the URL, so no form body or file list is
                // added.
                b.putString("key_request_method", "GET");

                b.putBoolean("key_no_cache", true);

                return b;
            }

        }

        /**
         * videoList
         */
        public static final class VideoListSearch {

            /**
             * videoList
             */
            public static final int requestCode = 1005;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * videoList搜索
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {
                // Request code 1005 posts to /resvideo/list.json, a resvideo path placed in the
                // search group, with key_no_cache true.
                Bundle b = new Bundle();

                b.putInt("key_request_code", requestCode);
                b.putString("key_url", baseUrl + "/resvideo/list.json");
                b.putString("key_request_method", "POST");

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", true);

                return b;
            }

        }
    }

//Static
    /**
     * Static
     */
    public static final class StaticApi {

        /**
         * StaticGet
         */
        public static final class StaticGet {

            /**
             * 获取所有的静态数据
             */
            public static final int requestCode = 1100;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取所有的静态数据
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 1100 for /static/get.json. The POST is form-only with key_no_cache
                // false.
                int request_code = requestCode;
                String url = baseUrl + "/static/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//Review
    /**
     * Review
     */
    public static final class ReviewApi {

        /**
         * ReviewCreate
         */
        public static final class ReviewCreate {

            /**
             * 创建专属点评
             */
            public static final int requestCode = 1200;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 创建专属点评
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 1200 for /review/create.json. All seven review builders, 1200 to
                // 1206, set key_no_cache false.
                int request_code = requestCode;
                String url = baseUrl + "/review/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ReviewDelete
         */
        public static final class ReviewDelete {

            /**
             * 删除专属点评
             */
            public static final int requestCode = 1201;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 删除专属点评
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 1201 for /review/delete.json, a form-only POST.
                int request_code = requestCode;
                String url = baseUrl + "/review/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ReviewReply
         */
        public static final class ReviewReply {

            /**
             * 回复专属点评
             */
            public static final int requestCode = 1202;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 回复专属点评
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 1202 for /review/reply.json.
                int request_code = requestCode;
                String url = baseUrl + "/review/reply.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ReviewDeleteReply
         */
        public static final class ReviewDeleteReply {

            /**
             * 删除回复专属点评
             */
            public static final int requestCode = 1203;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 删除回复专属点评
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 1203 for /review/deletereply.json.
                int request_code = requestCode;
                String url = baseUrl + "/review/deletereply.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ReviewQueryByChild
         */
        public static final class ReviewQueryByChild {

            /**
             * 孩子获取专属点评列表
             */
            public static final int requestCode = 1204;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 孩子获取专属点评列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 1204. The path is /review/querybychildid.json, with an id suffix
                // the class name leaves out.
                int request_code = requestCode;
                String url = baseUrl + "/review/querybychildid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ReviewQueryByTeacher
         */
        public static final class ReviewQueryByTeacher {

            /**
             * 老师获取专属点评列表
             */
            public static final int requestCode = 1205;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 老师获取专属点评列表
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Request code 1205 for /review/querybyteacherid.json, also with the id suffix.
                int request_code = requestCode;
                String url = baseUrl + "/review/querybyteacherid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * ReviewQueryComments
         */
        public static final class ReviewQueryComments {

            /**
             * 获取回复
             */
            public static final int requestCode = 1206;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * 获取回复
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                // Request code 1206 for /review/querycomments.json, which takes an auto_load
                // argument.
                int request_code = requestCode;
                String url = baseUrl + "/review/querycomments.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                // The auto_load argument is stored under key_flag here, not key_auto_load as in
                // SlideQueryByTid. Code reading this bundle must therefore look it up by key_flag.
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }
    }

//motherbox
    /**
     * motherbox
     */
    public static final class MotherboxApi {

        /**
         * motherboxThemeList
         */
        public static final class MotherboxThemeListK {

            /**
             * motherboxThemeList
             */
            public static final int requestCode = 1298;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                // Request code 1298 for /motherbox/theme/list.json. Seven builders in this group
                // (1298 to 1302, 1313 and 1314) post to this same URL with the same layout,
                // differing only in the request code and the caller's data.
                int request_code = requestCode;
                String url = baseUrl + "/motherbox/theme/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                // Every motherbox builder that takes auto_load stores it under key_flag.
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeList
         */
        public static final class MotherboxThemeListH2 {

            /**
             * motherboxThemeList
             */
            public static final int requestCode = 1299;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                // Request code 1299, a theme-list bundle identical to MotherboxThemeListK apart
                // from its code.
                int request_code = requestCode;
                String url = baseUrl + "/motherbox/theme/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }
        }

        /**
         * motherboxThemeListN
         */
        public static final class MotherboxThemeListN {

            /**
             * motherboxThemeListN
             */
            public static final int requestCode = 1300;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeListN
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1300 on the shared theme list URL, with auto_load under key_flag.
                String url = baseUrl + "/motherbox/theme/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeListO
         */
        public static final class MotherboxThemeListO {

            /**
             * motherboxThemeListO
             */
            public static final int requestCode = 1301;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeListO
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1301 on the shared theme list URL.
                String url = baseUrl + "/motherbox/theme/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeListH
         */
        public static final class MotherboxThemeListH {

            /**
             * motherboxThemeListH
             */
            public static final int requestCode = 1302;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeListH
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1302 on the shared theme list URL. The numbering then moves to 1303
                // for collects and returns to theme lists at 1313.
                String url = baseUrl + "/motherbox/theme/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxCollectsAdd
         */
        public static final class MotherboxCollectsAdd {

            /**
             * motherboxCollectsAdd
             */
            public static final int requestCode = 1303;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxCollectsAdd
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1303 for /motherbox/collects/add.json. The POST is form-only with
                // key_no_cache false.
                String url = baseUrl + "/motherbox/collects/add.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxCollectsRemove
         */
        public static final class MotherboxCollectsRemove {

            /**
             * motherboxCollectsRemove
             */
            public static final int requestCode = 1304;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxCollectsRemove
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1304 for /motherbox/collects/remove.json, the same layout as the
                // add call.
                String url = baseUrl + "/motherbox/collects/remove.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeListReplies
         */
        public static final class MotherboxThemeListReplies {

            /**
             * motherboxThemeListReplies
             */
            public static final int requestCode = 1305;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeListReplies
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1305 for /motherbox/theme/listreplies.json, with auto_load under
                // key_flag.
                String url = baseUrl + "/motherbox/theme/listreplies.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeReply
         */
        public static final class MotherboxThemeReply {

            /**
             * motherboxThemeReply
             */
            public static final int requestCode = 1306;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeReply
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1306 for /motherbox/theme/reply.json. The reply text travels as an
                // ordinary form part.
                String url = baseUrl + "/motherbox/theme/reply.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeDeleteReply
         */
        public static final class MotherboxThemeDeleteReply {

            /**
             * motherboxThemeDeleteReply
             */
            public static final int requestCode = 1307;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeDeleteReply
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1307 for /motherbox/theme/deletereply.json.
                String url = baseUrl + "/motherbox/theme/deletereply.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeDelete
         */
        public static final class MotherboxThemeDelete {

            /**
             * motherboxThemeDelete
             */
            public static final int requestCode = 1308;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeDelete
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1308 for /motherbox/theme/delete.json. key_no_cache is false, like
                // the other motherbox form-only calls.
                String url = baseUrl + "/motherbox/theme/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxCollectsQuery
         */
        public static final class MotherboxCollectsQuery {

            /**
             * motherboxCollectsQuery
             */
            public static final int requestCode = 1309;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxCollectsQuery
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1309 for /motherbox/collects/query.json, with auto_load under
                // key_flag.
                String url = baseUrl + "/motherbox/collects/query.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxCommentsUnreadNum
         */
        public static final class MotherboxCommentsUnreadNum {

            /**
             * motherboxCommentsUnreadNum
             */
            public static final int requestCode = 1310;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxCommentsUnreadNum
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1310 for /motherbox/comments/queryunreadnum.json.
                String url = baseUrl + "/motherbox/comments/queryunreadnum.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxCommentsUnread
         */
        public static final class MotherboxCommentsUnread {

            /**
             * motherboxCommentsUnread
             */
            public static final int requestCode = 1311;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxCommentsUnread
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1311 for /motherbox/comments/queryunread.json.
                String url = baseUrl + "/motherbox/comments/queryunread.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxCommentsCheck
         */
        public static final class MotherboxCommentsCheck {

            /**
             * motherboxCommentsCheck
             */
            public static final int requestCode = 1312;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxCommentsCheck
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1312 for /motherbox/comments/check.json.
                String url = baseUrl + "/motherbox/comments/check.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeListL
         */
        public static final class MotherboxThemeListL {

            /**
             * motherboxThemeListL
             */
            public static final int requestCode = 1313;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeListL
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1313 on the shared theme list URL.
                String url = baseUrl + "/motherbox/theme/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeListM
         */
        public static final class MotherboxThemeListM {

            /**
             * motherboxThemeListM
             */
            public static final int requestCode = 1314;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeListM
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1314 on the shared theme list URL, the last of the seven.
                String url = baseUrl + "/motherbox/theme/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeCreate
         */
        public static final class MotherboxThemeCreate {

            /**
             * motherboxThemeCreate
             */
            public static final int requestCode = 1315;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeCreate
             * @param data the request parameters
             * @param files files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> files) {

                // Request code 1315 for /motherbox/theme/create.json. It takes form fields and
                // files and marks the bundle with key_long_task.
                int request_code = requestCode;
                String url = baseUrl + "/motherbox/theme/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                // The order of put calls has no effect on a Bundle. What matters is that this key
                // is always true for this endpoint.
                b.putBoolean("key_long_task", true);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // Like other builders with files, it omits key_files for a null or empty list.
                if (files != null && files.size() > 0) {
                    b.putParcelableArrayList("key_files", files);
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeRead
         */
        public static final class MotherboxThemeRead {

            /**
             * motherboxThemeRead
             */
            public static final int requestCode = 1316;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeRead
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                // Writes a debug log line tagged rk on every call, before any bundle work.
                Log.d("rk", "motherbox/theme/read.json");

                int request_code = requestCode;
                // Request code 1316 for /motherbox/theme/read.json, marked with key_long_task and
                // key_no_cache, both true.
                String url = baseUrl + "/motherbox/theme/read.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_long_task", true);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * motherboxThemeGet
         */
        public static final class MotherboxThemeGet {

            /**
             * motherboxThemeGet
             */
            public static final int requestCode = 1317;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * motherboxThemeGet
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1317 for /motherbox/theme/get.json. Unlike the theme list builders,
                // it takes no auto_load argument and sets both key_long_task and key_no_cache to
                // true.
                String url = baseUrl + "/motherbox/theme/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_long_task", true);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//Video
    /**
     * Video
     */
    public static final class VideoApi {

        /**
         * ResVideoCategoryListAlt
         */
        public static final class ResVideoCategoryListAlt {

            /**
             * ResVideoCategoryListAlt
             */
            public static final int requestCode = 1600;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * ResVideoCategoryListAlt
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1600 for /resvideocategory/list.json. ResVideoCategoryList, code
                // 1601, sends the same request, so only the code distinguishes them.
                String url = baseUrl + "/resvideocategory/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * ResVideoCategoryList
         */
        public static final class ResVideoCategoryList {

            /**
             * ResVideoCategoryList
             */
            public static final int requestCode = 1601;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * ResVideoCategoryList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1601 on the same URL as ResVideoCategoryListAlt, with the same true
                // cache flag.
                String url = baseUrl + "/resvideocategory/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * ResVideoByCategory
         */
        public static final class ResVideoByCategory {

            /**
             * ResVideoByCategory
             */
            public static final int requestCode = 1602;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * ResVideoByCategory
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1602 for /resvideo/querybycid.json. auto_load is stored under
                // key_auto_load here, not key_flag.
                String url = baseUrl + "/resvideo/querybycid.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_auto_load", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * videoIndexSearch
         */
        public static final class VideoIndexSearch {

            /**
             * videoIndexSearch
             */
            public static final int requestCode = 1603;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * videoIndexSearch
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1603 for /videoIndex/search.json, a search builder placed in the
                // video group rather than in SearchApi.
                String url = baseUrl + "/videoIndex/search.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//Story
    /**
     * Story
     */
    public static final class StoryApi {

        /**
         * StoryIndexSearch
         */
        public static final class StoryIndexSearch {

            /**
             * StoryIndexSearch
             */
            public static final int requestCode = 1500;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * StoryIndexSearch
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1500 for /storyIndex/search.json. All three story builders set
                // key_no_cache true.
                String url = baseUrl + "/storyIndex/search.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * StoryListGood
         */
        public static final class StoryListGood {

            /**
             * StoryListGood
             */
            public static final int requestCode = 1501;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * StoryListGood
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1501 for /story/listgood.json, a form-only POST.
                String url = baseUrl + "/story/listgood.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * StoryGet
         */
        public static final class StoryGet {

            /**
             * StoryGet
             */
            public static final int requestCode = 1502;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * StoryGet
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1502 for /story/get.json.
                String url = baseUrl + "/story/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//ResVideo
    /**
     * ResVideo
     */
    public static final class ResVideoApi {

        /**
         * ResVideoWatch
         */
        public static final class ResVideoWatch {

            /**
             * ResVideoWatch
             */
            public static final int requestCode = 1400;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * ResVideoWatch
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1400 for /resvideo/watch.json. The POST is form-only with
                // key_no_cache false.
                String url = baseUrl + "/resvideo/watch.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * ResVideoWatchEnd
         */
        public static final class ResVideoWatchEnd {

            /**
             * ResVideoWatchEnd
             */
            public static final int requestCode = 1401;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * ResVideoWatchEnd
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1401 for /resvideo/watchend.json, the same layout as ResVideoWatch.
                String url = baseUrl + "/resvideo/watchend.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//Ebook
    /**
     * Ebook
     */
    public static final class EbookApi {

        /**
         * EbookList
         */
        public static final class EbookList {

            /**
             * EbookList
             */
            public static final int requestCode = 1700;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * EbookList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1700 for /ebook/list.json, with auto_load under key_auto_load.
                String url = baseUrl + "/ebook/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_auto_load", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * EbookSearch
         */
        public static final class EbookSearch {

            /**
             * EbookSearch
             */
            public static final int requestCode = 1701;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * EbookSearch
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1701 for /ebookIndex/search.json. Unlike the SearchApi builders,
                // this search sets key_no_cache false.
                String url = baseUrl + "/ebookIndex/search.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * EbookGet
         */
        public static final class EbookGet {

            /**
             * EbookGet
             */
            public static final int requestCode = 1702;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * EbookGet
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1702 for /ebook/get.json, a form-only read.
                String url = baseUrl + "/ebook/get.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * EbookRead
         */
        public static final class EbookRead {

            /**
             * EbookRead
             */
            public static final int requestCode = 1703;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * EbookRead
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1703 for /ebook/read.json.
                String url = baseUrl + "/ebook/read.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//Activity
    /**
     * Activity
     */
    public static final class ActivityApi {

        /**
         * ActivityAttend
         */
        public static final class ActivityAttend {

            /**
             * ActivityAttend
             */
            public static final int requestCode = 1805;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * ActivityAttend
             * @param data the request parameters
             * @param files files to upload
             */
            public static final Bundle buildBundle(HashMap<String, Object> data, ArrayList<UploadFile> files) {

                // Request code 1805 for /activity/attend.json, with form fields and files. The
                // group's codes run from 1801 to 1806 and are declared out of numeric order.
                int request_code = requestCode;
                String url = baseUrl + "/activity/attend.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                // key_long_task is true. key_no_cache is written further down as a literal rather
                // than through a local.
                b.putBoolean("key_long_task", true);

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                // Files are added only when the list has at least one element.
                if (files != null && files.size() > 0) {
                    b.putParcelableArrayList("key_files", files);
                }

                b.putBoolean("key_no_cache", true);

                return b;
            }

        }

        /**
         * WorkVote
         */
        public static final class WorkVote {

            /**
             * WorkVote
             */
            public static final int requestCode = 1801;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * WorkVote
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1801 for /activity/work/vote.json, with key_no_cache true.
                String url = baseUrl + "/activity/work/vote.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * WorkList
         */
        public static final class WorkList {

            /**
             * WorkList
             */
            public static final int requestCode = 1802;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * WorkList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1802 for /activity/work/list.json, a form-only read.
                String url = baseUrl + "/activity/work/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * WorkByUser
         */
        public static final class WorkByUser {

            /**
             * WorkByUser
             */
            public static final int requestCode = 1803;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * WorkByUser
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1803 for /activity/work/getbyuser.json.
                String url = baseUrl + "/activity/work/getbyuser.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * WorkDelete
         */
        public static final class WorkDelete {

            /**
             * WorkDelete
             */
            public static final int requestCode = 1806;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * WorkDelete
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1806 for /activity/work/delete.json. key_no_cache is false, unlike
                // the vote call.
                String url = baseUrl + "/activity/work/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * VoteCount
         */
        public static final class VoteCount {

            /**
             * VoteCount
             */
            public static final int requestCode = 1804;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * VoteCount
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1804 for /activity/vote/getvotenum.json.
                String url = baseUrl + "/activity/vote/getvotenum.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//H5Game
    /**
     * H5Game
     */
    public static final class H5GameApi {

        /**
         * H5GameList
         */
        public static final class H5GameList {

            /**
             * H5GameList
             */
            public static final int requestCode = 1800;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * H5GameList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1800 for /h5game/list.json. It sits just below the activity codes
                // 1801 to 1806, so a new activity code must not take 1800.
                String url = baseUrl + "/h5game/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//Gallery
    /**
     * Gallery
     */
    public static final class GalleryApi {

        /**
         * GalleryList
         */
        public static final class GalleryList {

            /**
             * GalleryList
             */
            public static final int requestCode = 1900;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * GalleryList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1900 for /class/gallery/list.json. Gallery paths nest under /class,
                // and every gallery builder except the comment list sets key_no_cache true.
                String url = baseUrl + "/class/gallery/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * GalleryImageList
         */
        public static final class GalleryImageList {

            /**
             * GalleryImageList
             */
            public static final int requestCode = 1901;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * GalleryImageList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1901 for /class/gallery/image/list.json.
                String url = baseUrl + "/class/gallery/image/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * GalleryCommentList
         */
        public static final class GalleryCommentList {

            /**
             * GalleryCommentList
             */
            public static final int requestCode = 1902;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * GalleryCommentList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(boolean auto_load, HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1902 for /class/gallery/image/comment/list.json. auto_load goes
                // under key_flag here.
                String url = baseUrl + "/class/gallery/image/comment/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);
                b.putBoolean("key_flag", auto_load);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * GalleryCommentCreate
         */
        public static final class GalleryCommentCreate {

            /**
             * GalleryCommentCreate
             */
            public static final int requestCode = 1903;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * GalleryCommentCreate
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1903 for /class/gallery/image/comment/create.json, a form-only
                // POST.
                String url = baseUrl + "/class/gallery/image/comment/create.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * GalleryCommentDelete
         */
        public static final class GalleryCommentDelete {

            /**
             * GalleryCommentDelete
             */
            public static final int requestCode = 1904;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * GalleryCommentDelete
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1904 for /class/gallery/image/comment/delete.json.
                String url = baseUrl + "/class/gallery/image/comment/delete.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

        /**
         * GalleryImageShow
         */
        public static final class GalleryImageShow {

            /**
             * GalleryImageShow
             */
            public static final int requestCode = 1905;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * GalleryImageShow
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 1905 for /class/gallery/image/show.json.
                String url = baseUrl + "/class/gallery/image/show.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = true;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }
    }

//Trends
    /**
     * Trends
     */
    public static final class TrendsApi {

        /**
         * TrendsList
         */
        public static final class TrendsList {

            /**
             * TrendsList
             */
            public static final int requestCode = 2000;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * TrendsList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 2000 for /trendst/list.json. The path segment is trendst and must
                // be kept as written.
                String url = baseUrl + "/trendst/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }

    }

//Promotion
    /**
     * Promotion
     */
    public static final class PromotionApi {

        /**
         * PromotionList
         */
        public static final class PromotionList {

            /**
             * PromotionList
             */
            public static final int requestCode = 3000;

            public static final int offValue = 0;

            public static final int onValue = 1;

            /**
             * PromotionList
             * @param data the request parameters
             */
            public static final Bundle buildBundle(HashMap<String, Object> data) {

                int request_code = requestCode;
                // Request code 3000 for /promotion/list.json, the highest request code in the
                // file. The POST is form-only with key_no_cache false.
                String url = baseUrl + "/promotion/list.json";
                String method = "POST";

                Bundle b = new Bundle();
                b.putInt("key_request_code", request_code);
                b.putString("key_url", url);
                b.putString("key_request_method", method);

                boolean no_cache = false;

                if (data != null && data.size() > 0) {
                    b.putString("key_data", buildMultipartBody(data));
                }

                b.putBoolean("key_no_cache", no_cache);

                return b;
            }

        }
    }

}
