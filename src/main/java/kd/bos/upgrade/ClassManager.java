/*
 * Hands out one ExtClassLoader per tenant account, resolving the account from the current
 * RequestContext, and loads classes and singletons through it. Loaders live in a shared local
 * memory cache that is created on first use. reset disposes an account's loader, drops it from the
 * cache, then builds and initialises a fresh one. A daemon thread started when the class loads
 * runs every registered Job every three seconds.
 */
package kd.bos.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ClassManager {
	private static final Log logger = LogFactory.getLog(ClassManager.class);

	public static Class<?> forName(String className) {
		ExtClassLoader loader = getExtClassLoader(getAccountId());
		try {
			return loader.loadClass(className);
		} catch (ClassNotFoundException e) {
			// Wraps the checked exception in an unchecked one that names the app and the class.
			throw new RuntimeException(String.format("%s: %s not found.", Instance.getAppName(), className),
					e);
		}
	}

	public static Object getSingleton(String className) {
		ExtClassLoader loader = getExtClassLoader(getAccountId());
		return loader.getSingleton(className);
	}

	/**
	 * Order matters: disposeCurrent removes the cached loader, so the following getExtClassLoader
	 * builds a new one instead of returning the disposed one. init is called only on that new
	 * loader.
	 */
	public static void reset(final String accountId) throws Exception {
		disposeCurrent(accountId);
		ExtClassLoader loader = getExtClassLoader(accountId);
		loader.init();
	}

	private static String getAccountId() {
		RequestContext rc = RequestContext.get();
		String account = null;
		// Placeholder keys put calls without a request context, or with a blank account id, on a
		// shared loader instead of failing.
		if (rc == null) {
			account = "requestcontextnull";
		} else {
			account = RequestContext.get().getAccountId();
		}

		if (StringUtils.isBlank(account)) {
			account = "accountidnull";
		}

		return account;
	}

	private static synchronized void disposeCurrent(String accountId) {
		ExtClassLoader loader = (ExtClassLoader) getLocalCache().get(accountId);
		if (loader != null) {
			loader.dispose();
		}

		logger.info(" remove ExtClassLoader " + accountId);
		getLocalCache().remove(accountId);
	}

	private static synchronized ExtClassLoader getExtClassLoader(String accountId) {
		ExtClassLoader loader = (ExtClassLoader) getLocalCache().get(accountId);
		if (loader == null) {
			logger.info("new ExtClassLoader: " + accountId);
			loader = new ExtClassLoader(accountId);
			getLocalCache().put(accountId, loader);
		}

		return loader;
	}

	private static LocalMemoryCache localMemoryCache = null;

	/**
	 * Built once, lazily, under the class lock, so concurrent first callers share one cache
	 * instance.
	 */
	private static synchronized LocalMemoryCache getLocalCache() {
		if (localMemoryCache == null) {
			CacheConfigInfo info = new CacheConfigInfo();
			info.setTimeout(43200);
			info.setMaxMemSize(10000);
			localMemoryCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(Instance.getClusterName(),
					"extclassmanager", info);
		}

		return localMemoryCache;
	}

	static synchronized void addJob(Job job) {
		jobs.add(job);
	}

	/**
	 * Copies the list under the lock so the monitor thread runs jobs without holding it while
	 * addJob adds more.
	 */
	private static synchronized Job[] getJobs() {
		return jobs.toArray(new Job[jobs.size()]);
	}

	private static final List<Job> jobs = new ArrayList<Job>(2);

	// Background monitor that runs the registered jobs every 3 seconds
	static {
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						sleep(3000L);
						for (Job job : ClassManager.getJobs()) {
							job.run();
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		// As a daemon, the monitor never keeps the JVM alive, and an interrupt ends its loop.
		t.setDaemon(true);
		t.setName("ExtClassLoaderMonitor");
		t.start();
	}

	interface Job {
		void run();
	}
}
