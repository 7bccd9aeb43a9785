/*
 * Connects the image pipeline's GlideUrl model to OkHttp: the factory supplies one lazily created
 * client, build hands it to a new loader, and each fetch call wraps it with the url in an
 * OkHttpDataFetcher. Every loader from a default factory shares the same client.
 */
package com.torbedor.iReader.cache;

import android.content.Context;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.cache.glide.load.data.DataFetcher;
import com.torbedor.iReader.cache.glide.load.model.GenericLoaderFactory;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.load.model.ModelLoader;
import com.torbedor.iReader.cache.glide.load.model.ModelLoaderFactory;
import com.torbedor.iReader.reject.VersionCode;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@VersionCode(710000)
public class OkHttpModelLoader implements ModelLoader {
	private final OkHttpClient client;

	@Override public DataFetcher getResourceFetcher(Object model, int width, int height) {
		// The model is cast to GlideUrl, so any other model type throws ClassCastException.
		return createFetcher((GlideUrl) model, width, height);
	}

	public OkHttpModelLoader(OkHttpClient client) {
		this.client = client;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public DataFetcher<InputStream> createFetcher(GlideUrl url, int width, int height) {
		// Width and height are not used; the fetcher downloads the full response.
		return new OkHttpDataFetcher(client, url);
	}

	public static class OkHttpModelLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

		/**
		 * Volatile so the double-checked creation below is seen fully built by other threads.
		 */
		private static volatile OkHttpClient sharedClient;
		private OkHttpClient client;

		private static OkHttpClient getSharedClient() {
			if (sharedClient == null) {
				// The second null check inside the lock stops two threads from each creating a
				// client.
				synchronized (OkHttpModelLoaderFactory.class) {
					if (sharedClient == null) {
						sharedClient = OkHttpClientProvider.getClient();
					}
				}
			}
			return sharedClient;
		}

		public OkHttpModelLoaderFactory() {
			// The no-argument form uses the process-wide shared client, created on first use.
			this(getSharedClient());
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		public OkHttpModelLoaderFactory(OkHttpClient client) {
			this.client = client;
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			// Context and factories are ignored; each loader gets this factory's client.
			return new OkHttpModelLoader(client);
		}

		/**
		 * Leaves the client open, since other factories may share it.
		 */
		@Override public void teardown() {
			// Do nothing.
		}

	}
}
