/**
 * Declares a module named after Tomcat's embedded core, listing the platform and optional modules
 * that the Tomcat packages depend on and exporting the Servlet, JASPIC, Catalina, Coyote, JULI,
 * naming and Tomcat utility packages. Because it is an open module, every package is also open to
 * reflection at run time, not only the exported ones.
 */
open module org.apache.tomcat.embed.core {

    // Transitive requires pass readability on, so any module reading this one can also use these
    // modules' types without declaring them.
    requires transitive java.sql;
    requires transitive java.naming;
    requires transitive java.management;
    requires transitive java.security.jgss;
    requires transitive java.xml;
    requires transitive java.annotation;
    // Plain requires must be present at run time but are not passed on to modules that read this
    // one.
    requires java.instrument;
    requires java.logging;
    requires java.desktop;
    // Static requires are needed to compile but optional at run time, so these API modules can be
    // missing when the server runs.
    requires static java.persistence;
    requires static javax.xml.ws;
    requires static javax.ejb.api;
    requires java.rmi;
    requires static javax.mail.api;
    requires java.base;
    requires static javax.xml.rpc.api;

    // JASPIC authentication provider API packages.
    exports javax.security.auth.message;
    exports javax.security.auth.message.callback;
    exports javax.security.auth.message.config;
    exports javax.security.auth.message.module;
    // Servlet API packages that web applications compile against.
    exports javax.servlet;
    exports javax.servlet.annotation;
    exports javax.servlet.descriptor;
    exports javax.servlet.http;
    exports javax.servlet.resources;

    // Catalina container packages, including startup, which holds the embedded Tomcat class used
    // by the service.
    exports org.apache.catalina;
    exports org.apache.catalina.authenticator;
    exports org.apache.catalina.authenticator.jaspic;
    exports org.apache.catalina.connector;
    exports org.apache.catalina.core;
    exports org.apache.catalina.deploy;
    exports org.apache.catalina.filters;
    exports org.apache.catalina.loader;
    exports org.apache.catalina.manager;
    exports org.apache.catalina.manager.host;
    exports org.apache.catalina.manager.util;
    exports org.apache.catalina.mapper;
    exports org.apache.catalina.mbeans;
    exports org.apache.catalina.realm;
    exports org.apache.catalina.security;
    exports org.apache.catalina.servlets;
    exports org.apache.catalina.session;
    exports org.apache.catalina.startup;
    exports org.apache.catalina.users;
    exports org.apache.catalina.util;
    exports org.apache.catalina.valves;
    exports org.apache.catalina.valves.rewrite;
    exports org.apache.catalina.webresources;
    exports org.apache.catalina.webresources.war;

    // Coyote connector packages for HTTP/1.1, HTTP/2 and AJP.
    exports org.apache.coyote;
    exports org.apache.coyote.ajp;
    exports org.apache.coyote.http11;
    exports org.apache.coyote.http11.filters;
    exports org.apache.coyote.http11.upgrade;
    exports org.apache.coyote.http2;

    // JULI logging packages, whose Log interface is the service named below.
    exports org.apache.juli;
    exports org.apache.juli.logging;

    // JNDI naming support.
    exports org.apache.naming;
    exports org.apache.naming.factory;
    exports org.apache.naming.java;

    // Shared Tomcat utilities, including scan, which holds StandardJarScanner.
    exports org.apache.tomcat;
    exports org.apache.tomcat.jni;
    exports org.apache.tomcat.util;
    exports org.apache.tomcat.util.bcel.classfile;
    exports org.apache.tomcat.util.buf;
    exports org.apache.tomcat.util.codec.binary;
    exports org.apache.tomcat.util.collections;
    exports org.apache.tomcat.util.compat;
    exports org.apache.tomcat.util.concurrent;
    exports org.apache.tomcat.util.descriptor;
    exports org.apache.tomcat.util.descriptor.tagplugin;
    exports org.apache.tomcat.util.descriptor.web;
    exports org.apache.tomcat.util.digester;
    exports org.apache.tomcat.util.file;
    exports org.apache.tomcat.util.http;
    exports org.apache.tomcat.util.http.fileupload;
    exports org.apache.tomcat.util.http.fileupload.disk;
    exports org.apache.tomcat.util.http.fileupload.impl;
    exports org.apache.tomcat.util.http.fileupload.servlet;
    exports org.apache.tomcat.util.http.fileupload.util;
    exports org.apache.tomcat.util.http.parser;
    exports org.apache.tomcat.util.log;
    exports org.apache.tomcat.util.modeler;
    exports org.apache.tomcat.util.modeler.modules;
    exports org.apache.tomcat.util.net;
    exports org.apache.tomcat.util.net.openssl;
    exports org.apache.tomcat.util.net.openssl.ciphers;
    exports org.apache.tomcat.util.res;
    exports org.apache.tomcat.util.scan;
    exports org.apache.tomcat.util.security;
    exports org.apache.tomcat.util.threads;

    // Lets code in this module load Log implementations through ServiceLoader.
    uses org.apache.juli.logging.Log;

}
