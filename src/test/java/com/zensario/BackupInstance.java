package com.zensario;

import com.zensario.base.BaseApplicationLoader;
import com.zensario.base.DispatchFilter;
import com.zensario.base.FrontFilter;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Password;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserType;
import com.zensario.base.license.License;
import com.zensario.base.license.LicenseType;
import com.zensario.base.tool.sql.ConnectionPool;

import java.io.File;
import java.util.Locale;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;

/**
 * A second instance for BackupAppJobTest, run as a child process (the program keeps its home and
 * singletons per JVM): an embedded Tomcat with the home given as the first argument, installed in
 * test code the way Install.perform is after a "backup" key (base module, a "backup" licence object
 * whose application is started, the admin). Prints its base URL, then serves until stdin closes.
 */
public final class BackupInstance {

    public static void main(String[] args) throws Exception {
        File home = new File(args[0]);
        FileUtils.copyDirectory(new File("src/main/home"), home);
        System.setProperty("3rabbitz.home", home.getAbsolutePath());
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home, "tomcat").getAbsolutePath());
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(0);
        tomcat.getConnector();
        tomcat.enableNaming();
        Context webapp = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        tomcat.start();

        Thread.currentThread().setContextClassLoader(webapp.getLoader().getClassLoader());
        RequestContext.open();
        RequestContext.setLocale(Locale.ENGLISH);
        try {
            Preference.DB_DIR.setString(new File(home, "data").getAbsolutePath());
            Preference.BACKUP_DIR.setString(new File(home, "backup").getAbsolutePath());
            Preference.resetDirectories();
            ConnectionPool.ensureDataSourceInitialized();
            new BaseApplicationLoader().load();
            License license = new License("backup", AppVersion.bookVersion);
            license.setServerId(AppRegistry.getAppKey());
            license.setLicenseType(LicenseType.UNLIMITED);
            license.getApplication().start();

            User user = new User();
            user.generateSalt();
            user.setUserid(TestServer.ADMIN_ID);
            user.setName("Admin");
            user.setEmail("admin@example.com");
            user.setType(UserType.ACTIVE);
            user.setLocale(Locale.ENGLISH);
            user.setRoles(new Role[] { Role.ADMIN });
            user.save();
            Password password = new Password();
            password.updatePassword(user, TestServer.ADMIN_PASSWORD);
            user.addRelated(password);
        } finally {
            RequestContext.close();
        }
        FrontFilter.setDelegate(new DispatchFilter());
        System.out.println("http://127.0.0.1:" + tomcat.getConnector().getLocalPort());
        System.out.flush();
        while (System.in.read() != -1) {
            // the test holds stdin open while it needs this instance
        }
        System.exit(0);
    }
}
