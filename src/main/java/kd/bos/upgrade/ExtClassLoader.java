/*
 * Loads classes and resources for one account from the jars its JarFileManager knows, and falls
 * back to the parent loader for anything those jars lack. Class lookups go through localClasses.
 * Its factory either defines the class from jar bytes or returns the NoClass sentinel to signal
 * delegation to the parent. Singletons for classes in the account's jars are created per loader;
 * other names go to globalSingletons, which every loader shares and which is keyed by Class.
 * Resources found in the jars are served through URLs with a custom stream handler that reads the
 * bytes on demand.
 */
package kd.bos.upgrade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import kd.bos.dataentity.TypesContainer;
import kd.bos.instance.Instance;

public class ExtClassLoader extends ClassLoader {
	private JarFileManager jarManager;
	private SingletonContainer<String, Class<?>> localClasses;
	private SingletonContainer<String, Object> localSingletons;
	/**
	 * Sentinel returned for names the jars do not hold, so loadClass can tell them apart from
	 * classes defined here.
	 */
	private static final Class<?> NON_CLASS = NoClass.class;
	private static final SingletonContainer<Class<?>, Object> globalSingletons = new SingletonContainer<Class<?>, Object>(
			new SingletonContainer.Factory<Class<?>, Object>() {
				public Object create(Class<?> cls) {
					try {
						return TypesContainer.createInstance(cls);
					} catch (Exception e) {
						throw new RuntimeException(e.getMessage(), e);
					}
				}
			});

	public ExtClassLoader(String account) {
		this.jarManager = new JarFileManager(account);
		this.localClasses = new SingletonContainer<String, Class<?>>(this.getClassFactory());
		this.localSingletons = new SingletonContainer<String, Object>(this.getLocalSingletonFactory());
	}

	final Object getSingleton(String className) {
		return this.localSingletons.get(className);
	}

	private boolean isExtClass(String name) {
		return this.jarManager.find(name) != null;
	}

	final void dispose() {
		this.jarManager.dispose();
	}

	final void init() throws Exception {
		this.jarManager.init();
	}

	private SingletonContainer.Factory<String, Class<?>> getClassFactory() {
		return new SingletonContainer.Factory<String, Class<?>>() {
			public Class<?> create(String name) {
				try {
					File file = ExtClassLoader.this.jarManager.find(name);
					if (file == null) {
						return ExtClassLoader.NON_CLASS;
					} else {
						return ExtClassLoader.this.loadClass(name, file);
					}
				} catch (IOException e) {
					throw new RuntimeException(String.format("%s: %s failed.", Instance.getAppName(), name),
							e);
				}
			}
		};
	}

	/**
	 * The account's jars are checked before the parent, so a class present there overrides one of
	 * the same name visible to the parent.
	 */
	public final Class<?> loadClass(String name) throws ClassNotFoundException {
		Class<?> clz = this.localClasses.get(name);
		return clz == NON_CLASS ? super.loadClass(name) : clz;
	}

	public final URL getResource(String name) {
		// The jar lookup uses the key from getResouceKey, while the URL and the later read use the
		// original name.
		String key = JarFileManager.getResouceKey(name);
		File file = this.jarManager.find(key);
		return file == null ? super.getResource(name) : this.createURL(name, file);
	}

	private URL createURL(String name, File file) {
		try {
			return new URL(null, "sky://" + name, this.createURLStreamHandler(name, file));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private URLStreamHandler createURLStreamHandler(final String name, final File file) {
		return new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				return ExtClassLoader.this.createResourceConnection(name, file, u);
			}
		};
	}

	private Class<?> loadClass(String name, File file) throws IOException {
		// Turns a binary name such as a.b.C into the jar entry a/b/C.class.
		String res = name.replace('.', '/') + ".class";
		byte[] bytes = ZipFileCache.read(file, res);
		return this.defineClassWithCheck(name, bytes, 0, bytes.length);
	}

	/**
	 * The check is done twice. The lock is per name because the loader registers as parallel
	 * capable. The second findLoadedClass stops two threads from both defining the same class,
	 * which defineClass would reject with a LinkageError.
	 */
	private Class<?> defineClassWithCheck(String name, byte[] bytes, int off, int len) {
		Class<?> existingClass = this.findLoadedClass(name);
		if (existingClass != null) {
			return existingClass;
		} else {
			synchronized (this.getClassLoadingLock(name)) {
				existingClass = this.findLoadedClass(name);
				if (existingClass != null) {
					return existingClass;
				} else {
					return this.defineClass(name, bytes, off, len);
				}
			}
		}
	}

	private URLConnection createResourceConnection(final String name, final File file, URL u) {
		return new URLConnection(u) {
			// There is nothing to open here; the bytes are read in full from the jar when
			// getInputStream is called.
			public void connect() throws IOException {
			}

			public InputStream getInputStream() throws IOException {
				byte[] bytes = ZipFileCache.read(file, name);
				return new ByteArrayInputStream(bytes);
			}
		};
	}

	private SingletonContainer.Factory<String, Object> getLocalSingletonFactory() {
		return new SingletonContainer.Factory<String, Object>() {
			public Object create(String className) {
				try {
					Class<?> cls = ExtClassLoader.this.loadClass(className);
					return ExtClassLoader.this.isExtClass(className) ? TypesContainer.createInstance(cls) : ExtClassLoader.globalSingletons.get(cls);
				} catch (Exception e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		};
	}

	static {
		registerAsParallelCapable();
	}

	static class NoClass {
	}
}
