/*
 * Supplies Naver's pieces of the OAuthFlow login. Unlike the Facebook and Google flows, its token
 * request sends the session state instead of a redirect_uri. The profile also comes back as XML:
 * fetchUserInfo sets up a bearer-authorized connection, reads it through readResponse, parses it
 * with XmlUtils, and accepts it only when the result code is "00".
 */
package com.zensario.base.tool.oauth;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.util.AppUtils;
import com.zensario.util.XmlUtils;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class NaverOAuth extends OAuthFlow {

    private static final Logger log = Logger.getLogger(NaverOAuth.class.getName());

    public NaverOAuth(HttpServletRequest req, HttpServletResponse resp) {
        super(req, resp);
    }

    @Override
    protected final String getAuthUrl() {
        return new StringBuilder("https://nid.naver.com/oauth2.0/authorize?client_id=").append(Preference.NAVER_CLIENT_ID.getString())
                .append("&response_type=code&redirect_uri=")
                .append(getRedirectUri()).append("&state=").append(createState())
                .toString();
    }

    @Override
    protected final String getTokenUrl() {
        return "https://nid.naver.com/oauth2.0/token";
    }

    @Override
    protected final String getTokenBody() {
        // The state is read back from the session with getSessionState rather than newly created,
        // and no redirect_uri is sent.
        return new StringBuilder("code=").append(request.getParameter("code")).append("&client_id=").append(Preference.NAVER_CLIENT_ID.getString())
                .append("&client_secret=").append(Preference.NAVER_CLIENT_SECRET.getString())
                .append("&grant_type=authorization_code&state=").append(getSessionState())
                .toString();
    }

    @Override
    protected final OAuthUserInfo fetchUserInfo(String json) {
        OAuthUserInfo info = new OAuthUserInfo();

        JsonObject oauth = new JsonParser(json).parseObject();

        StringBuilder sb;
        HttpURLConnection con;
        try {
            URL url = new URL("https://apis.naver.com/nidlogin/nid/getUserProfile.xml");
            // Only connection setup is inside this try; the response is read by readResponse
            // below.
            con = (HttpURLConnection) url.openConnection();
            // The access token from the token JSON goes in an Authorization: Bearer header, not in
            // the URL.
            con.setRequestProperty("Authorization", "Bearer " + oauth.getString("access_token"));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        InputSource source = new InputSource(new StringReader(readResponse(con)));
        Document document = XmlUtils.parse(source);

        Element result = XmlUtils.findElement(document, "result");
        String resultCode = AppUtils.pageHelper.getChildText(result, "resultcode");
        // "00" is the only accepted result code; anything else goes to the failure branch.
        if ("00".equals(resultCode)) {
            Element profile = XmlUtils.findElement(document, "response");
            String userName = AppUtils.pageHelper.getChildText(profile, "nickname");
            String email = AppUtils.pageHelper.getChildText(profile, "email");
            if (StringUtils.isBlank(userName) && StringUtils.isNotBlank(email)) {
                if (email.contains("@")) {
                    userName = email.substring(0, email.indexOf("@"));
                }
            }

            info.setName(userName);
            info.setEmail(email);

            return info;
        }
        else {
            // The message combines the result code and the response's message element; it is
            // logged and then thrown, so no user info is returned.
            sb = new StringBuilder();
            sb.append("Naver oauth2 login failed result code : ").append(resultCode);
            sb.append(" result message : ").append(AppUtils.pageHelper.getChildText(result, "message"));

            log.warning(sb.toString());
            throw new RuntimeException(sb.toString());
        }
    }
}
