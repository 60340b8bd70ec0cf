// Stand-in for the host framework's config: settings from Properties, and a class scan of the
// class folders on the classpath.
package net.zweb.core;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

public class ZWebConfig {

	private Properties settings;
	private Collection<Class<?>> scanClasses = new LinkedHashSet<Class<?>>();

	public ZWebConfig(Properties settings) {
		this.settings = settings;
	}

	/**
	 * The values of a comma-separated setting; none when it is absent.
	 */
	public List<String> getListString(String key) {
		List<String> values = new ArrayList<String>();
		String value = settings.getProperty(key);
		if (value != null) {
			for (String s : value.split(",")) {
				if (s.trim().length() > 0) {
					values.add(s.trim());
				}
			}
		}
		return values;
	}

	/**
	 * Loads the classes of the named packages and their sub-packages.
	 */
	public void scanClasses(List<String> packages) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			for (String pkg : packages) {
				Enumeration<URL> urls = loader.getResources(pkg.replace('.', '/'));
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if ("file".equals(url.getProtocol())) {
						scan(new File(url.toURI()), pkg, loader);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void scan(File dir, String pkg, ClassLoader loader) throws ClassNotFoundException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				scan(f, pkg + "." + name, loader);
			} else if (name.endsWith(".class")) {
				scanClasses.add(Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, loader));
			}
		}
	}

	public Collection<Class<?>> getScanClasses() {
		return scanClasses;
	}

	public AppConfig getAppConfig() {
		return new AppConfig();
	}

	public class AppConfig {
		public String getMode() {
			return settings.getProperty("mode");
		}
	}
}
