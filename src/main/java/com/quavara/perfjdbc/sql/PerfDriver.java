/*
 * Acts as a JDBC driver for URLs that begin with URL_PREFIX and reads a target driver class and a
 * target URL out of the rest. The real connection is opened through DriverManager under the target
 * URL. getTargetUrl parses the URL and loads the target class, so connect and getPropertyInfo both
 * call it before they reach DriverManager.
 */
package com.quavara.perfjdbc.sql;

import com.quavara.perfjdbc.PerfProxy;
import com.quavara.perfjdbc.PerfProxyFactory;
import com.quavara.perfjdbc.StopWatch;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class PerfDriver
	implements Driver, PerfProxy {
    
    static		final	char	URL_DATA_SEPARATOR	= '|';
    static		final	String	PROPERTY_CLASS		= "class";
    static		final	String	PROPERTY_URL		= "url";
	static		final	String	URL_PREFIX			= "jdbc:alterion:perf://";
    /**
     * Filled with placeholders so the format errors in getTargetUrl show the expected layout.
     */
    static		final	String	URL_TEMPLATE		= constructUrl("<CLASS>", "<URL>");
	
	static {
		try {
			// Runs once when the class is initialized, so loading PerfDriver is enough to make
			// DriverManager offer it for matching URLs.
			DriverManager.registerDriver(new PerfDriver());
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Builds URL_PREFIX, then class=name, the '|' separator, then url=target, which is the layout
     * getTargetUrl parses.
     */
    public static final String constructUrl(String targetClassName, String targetUrl) {
		return
		    new StringBuilder()
			    .append(URL_PREFIX)
                .append(PROPERTY_CLASS)
                .append('=')
                .append(targetClassName)
                .append(URL_DATA_SEPARATOR)
                .append(PROPERTY_URL)
                .append('=')
			    .append(targetUrl)
			    .toString();
	}
	
	public PerfDriver() {
	}
	
	public Connection connect(String url, Properties info)
		throws SQLException {

        Connection connection = null;
		// A URL without the prefix yields null instead of an exception, so DriverManager can go on
		// to other registered drivers.
		if (acceptsURL(url)) {
            StopWatch.start();
            try {
                connection = DriverManager.getConnection(getTargetUrl(url), info);
            }
            finally {
                StopWatch.stop();
            }

            // Wrapping runs after StopWatch.stop, outside the bracketed span.
            connection = PerfProxyFactory.createProxy(Connection.class, connection);
		}
		
		return connection;
	}

	public boolean acceptsURL(String url)
		throws SQLException {

		return url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
		throws SQLException {

        DriverPropertyInfo[] propInfos = null;
		if (acceptsURL(url)) {
            String targetUrl = getTargetUrl(url);
            propInfos = DriverManager.getDriver(targetUrl).getPropertyInfo(targetUrl, info);
		}

        return propInfos;
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return true;
	}

	@Override
	public Logger getParentLogger()
		throws SQLFeatureNotSupportedException {

		throw new SQLFeatureNotSupportedException();
	}

	String getTargetUrl(String url)
        throws SQLException {

        // Example: for the suffix class=a.B|url=jdbc:x:y, the first pass finds '|' at 9, which
        // gives class=a.B. startIndex becomes 10 and no further '|' is found, so endIndex is the
        // length and url=jdbc:x:y is the second pair. A '|' inside the target URL therefore ends
        // that pair early.
        String urlSuffix = url.substring(URL_PREFIX.length());
        int startIndex = 0;
        int endIndex = 0;
        String targetUrl = null;
        String targetClassName = null;
        while (startIndex < urlSuffix.length()) {
            endIndex = urlSuffix.indexOf(URL_DATA_SEPARATOR, startIndex);
            if (endIndex < 0) {
                endIndex = urlSuffix.length();
            }

            //
            // Parse out the name-value pair
            //
            String nameValue = urlSuffix.substring(startIndex, endIndex);
            int indexOfEquals = nameValue.indexOf('=');
            // Rejects a pair with no '=' or with an empty name, including the empty pair between
            // two adjacent separators. Other names are ignored, a repeated name keeps its last
            // value, and a trailing '|' just ends the loop.
            if (indexOfEquals <= 0) {
                throw new SQLException("URL does not match format: " + URL_TEMPLATE);
            }
            String name = nameValue.substring(0, indexOfEquals);
            String value = nameValue.substring(indexOfEquals + 1);

            if (name.equals(PROPERTY_CLASS)) {
                targetClassName = value;
            }
            else if (name.equals(PROPERTY_URL)) {
                targetUrl = value;
            }

            startIndex = endIndex + 1;
        }

        if ((targetClassName == null) || (targetClassName.length() == 0)) {
            throw new SQLException("URL does not match format: " + URL_TEMPLATE);
        }
        else if ((targetUrl == null) || (targetUrl.length() == 0)) {
            throw new SQLException("URL does not match format: " + URL_TEMPLATE);
        }

        // Loading the class runs its static initializer, which is how JDBC drivers usually
        // register with DriverManager. If the loader of this class cannot find it, the thread's
        // context class loader is tried.
        try {
            Class.forName(targetClassName);
        }
        catch (ClassNotFoundException e) {
            try {
                Class.forName(
                    targetClassName,
                    true,
                    Thread.currentThread().getContextClassLoader());
            }
            catch (ClassNotFoundException e2) {
                throw new SQLException(e2);
            }
        }

        return targetUrl;
    }

}
