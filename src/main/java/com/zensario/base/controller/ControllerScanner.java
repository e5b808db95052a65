/*
 * Lists the fully qualified names of controller classes for a module by looking beside each class
 * the module supports. For each such class it finds where the .class file was loaded from. In a
 * jar it scans entries under the class's package plus ".controller"; in a directory it lists the
 * sibling controller folder. Only names ending in Controller are kept, with ".class" dropped, and
 * no class is loaded or instantiated here.
 */
package com.zensario.base.controller;

import com.zensario.base.ApplicationModule;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public final class ControllerScanner {

    public final List<String> listControllers(ApplicationModule module) {
        List<String> controllers = new ArrayList<>();
        for (Class<?> c : module.getSupportedClasses()) {
            List<String> moduleClasses;
            String resourceName = c.getName().replace('.', '/');
            // A class whose resource cannot be found contributes nothing.
            URL url = this.getClass().getResource("/" + resourceName + ".class");
            String file = url == null ? null : url.getFile();
            if (file == null) {
                moduleClasses = Collections.emptyList();
            }
            else {

                String controllerPackage = c.getPackage().getName() + ".controller";
                if (file.contains(".jar!")) {
                    // Takes the jar path between the "file:" prefix and "!", decoding URL escapes.
                    String jarName = file.substring(file.indexOf("/"), file.indexOf("!"));
                    jarName = decodePath(jarName);
                    moduleClasses = listJarControllers(controllerPackage, jarName);
                }
                else {
                    // Swaps the class file name for "/controller", so ".../com/x/Module.class"
                    // becomes ".../com/x//controller". File collapses the doubled slash.
                    File folder = new File(decodePath(file.replaceAll(c.getSimpleName() + ".class", "/controller")));
                    if (folder.exists()) {
                        moduleClasses = new ArrayList<>();
                        String[] children = folder.list();
                        if (children != null) {
                            for (String className : children) {
                                if (className.endsWith("Controller.class")) {
                                    // Only the folder's direct children are checked. Dropping the
                                    // last 6 chars removes ".class", so "BookController.class"
                                    // becomes the package name plus ".BookController".
                                    moduleClasses.add(controllerPackage + '.' + className.substring(0, className.length() - 6));
                                }
                            }
                        }
                    }
                    else {
                        moduleClasses = Collections.emptyList();
                    }
                }
            }
            controllers.addAll(moduleClasses);
        }
        return controllers;
    }

    private static String decodePath(String path) {
        try {
            // '+' is escaped as %2B first, so URLDecoder keeps it literal instead of turning it
            // into a space. UTF-8 is a required charset, so the catch only satisfies the checked
            // exception.
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return path;
        }
    }

    private static List<String> listJarControllers(String packageName, String jarName) {
        String jarFolderPath = packageName.replace('.', '/');
        try {
            List<String> moduleClasses = new ArrayList<>();
            JarInputStream jarFile = null;
            try {
                jarFile = new JarInputStream(new FileInputStream(jarName));
                JarEntry jarEntry;
                while ((jarEntry = jarFile.getNextJarEntry()) != null) {
                    // Any entry whose path starts with the package folder matches, so Controller
                    // classes in nested packages are listed too.
                    if (jarEntry.getName().startsWith(jarFolderPath) && jarEntry.getName().endsWith("Controller.class")) {
                        String className = jarEntry.getName().replace('/', '.');
                        moduleClasses.add(className.substring(0, className.length() - 6));
                    }
                }
            }
            finally {
                AppUtils.textHelper.closeQuietly(jarFile);
            }
            return moduleClasses;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
