/*
 * String helpers that pull the host and query parameters out of URLs and append encoded
 * parameters, working on the raw text without a URI parser. parseQuery splits and decodes the
 * query into key/value pairs, and getQueryParam searches that result. addQueryParam keeps any
 * fragment at the end of the URL.
 */
package com.garnozo.net;

import com.garnozo.common.Codec;

public final class UrlUtils {
    public static String getHost(String url) {
        if (url != null && url.length() != 0) {
            int start = url.indexOf("://");
            if (start >= 0) {
                start += 3;
            } else {
                start = 0;
            }

            int len = url.length();

            int end;
            for (end = start; end < len; ++end) {
                char c = url.charAt(end);
                if (c == '/' || c == ':') {
                    break;
                }
            }

            if (end == start) {
                return null;
            } else {
                return url.substring(start, end);
            }
        } else {
            return null;
        }
    }

    /**
     * The first entry with a matching key decides the result. A key written without '=' yields
     * null, because its value slot is never filled.
     */
    public static String getQueryParam(String url, String paramName) {
        String[][] queryParams = parseQuery(url);
        if (queryParams != null) {
            for (String[] queryParam : queryParams) {
                if (queryParam[0].equals(paramName) && queryParam.length > 1) {
                    return queryParam[1];
                }
            }
        }

        return null;
    }

    public static String addQueryParam(String url, String paramName, String paramValue) {
        if (url != null && url.length() != 0) {
            String fragment = null;
            // The fragment is cut off so the new parameter goes before it, then added back at the
            // end.
            int fragmentStart = url.indexOf('#');
            if (fragmentStart >= 0) {
                fragment = url.substring(fragmentStart);
                url = url.substring(0, fragmentStart);
            }

            StringBuilder urlBuilder = new StringBuilder(url);
            // The first parameter opens the query; later ones are joined with '&'.
            if (url.indexOf('?') == -1) {
                urlBuilder.append("?");
            } else {
                urlBuilder.append("&");
            }

            urlBuilder.append(Codec.urlEncode(paramName))
                    .append("=")
                    .append(Codec.urlEncode(paramValue));
            if (fragment != null) {
                urlBuilder.append(fragment);
            }

            return urlBuilder.toString();
        } else {
            // Null or empty input gives null rather than a URL that holds only the new parameter.
            return null;
        }
    }

    /**
     * Returns the decoded key/value pairs of the query part, or null if there is none.
     */
    public static String[][] parseQuery(String url) {
        // A query string is taken only from after '?' up to any later '#'. A '?' at the very end,
        // or one directly followed by '#', leaves no query, so null is returned.
        String queryString = null;
        int start;
        if (url != null && url.length() != 0) {
            start = url.indexOf('?');
            if (start < 0) {
                queryString = null;
            } else if (start == url.length() - 1) {
                queryString = "";
            } else {
                int end = url.indexOf('#', start);
                if (end == start + 1) {
                    queryString = null;
                } else if (end >= 0) {
                    queryString = url.substring(start + 1, end);
                } else {
                    queryString = url.substring(start + 1);
                }
            }
        }

        if (queryString != null && queryString.length() != 0) {
            // For "?a=1&b" this gives {"a","1"} and {"b",null}. Text after a second '=' in a pair
            // is dropped, since only the first two parts of the split are used.
            String[] queryElementPairs = queryString.split("&");
            String[][] queryParams = new String[queryElementPairs.length][];

            // start is reused here as the pair index.
            for (start = 0; start < queryElementPairs.length; ++start) {
                String queryElPair = queryElementPairs[start];
                String[] keyValuePair = queryElPair.split("=");
                queryParams[start] = new String[2];
                queryParams[start][0] = Codec.urlDecode(keyValuePair[0]);
                if (keyValuePair.length > 1) {
                    queryParams[start][1] = Codec.urlDecode(keyValuePair[1]);
                }
            }

            return queryParams;
        } else {
            return null;
        }
    }

}
