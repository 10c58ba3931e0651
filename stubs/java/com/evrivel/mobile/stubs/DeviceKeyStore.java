/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a security provider of that
 * name with an in-memory KeyStore and an AES KeyGenerator that makes a key of the size and under
 * the alias that KeyGenParameterSpec asks for. The host's part installs it before EOSSDK.init.
 */
package com.evrivel.mobile.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeyStore extends Provider
{
	/**
	 * Keys live only in this static map, shared by every Store for the life of the JVM; load and
	 * store do nothing, so unlike a device keystore nothing persists across runs.
	 */
	private static final Map<String, Key> Keys = new ConcurrentHashMap<>();

	private DeviceKeyStore()
	{
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	public static void Install()
	{
		if (Security.getProvider("AndroidKeyStore") == null)
		{
			Security.addProvider(new DeviceKeyStore());
		}
	}

	public static final class AesGenerator extends KeyGeneratorSpi
	{
		private KeyGenParameterSpec Spec;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		{
			Spec = (KeyGenParameterSpec)params;
		}

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random)
		{
			engineInit(random);
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			final byte[] KeyBytes = new byte[Spec.getKeySize() / 8];
			new SecureRandom().nextBytes(KeyBytes);
			// The key is a plain SecretKeySpec whose getEncoded gives the raw bytes, unlike a
			// device keystore key, which gives null.
			final SecretKey NewKey = new SecretKeySpec(KeyBytes, "AES");
			Keys.put(Spec.getKeystoreAlias(), NewKey);
			return NewKey;
		}
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return Keys.get(alias);
		}
		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}
		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}
		@Override
		public Date engineGetCreationDate(String alias)
		{
			return null;
		}
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			Keys.put(alias, key);
		}
		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}
		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}
		@Override
		public void engineDeleteEntry(String alias)
		{
			Keys.remove(alias);
		}
		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(Keys.keySet());
		}
		@Override
		public boolean engineContainsAlias(String alias)
		{
			return Keys.containsKey(alias);
		}
		@Override
		public int engineSize()
		{
			return Keys.size();
		}
		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return Keys.containsKey(alias);
		}
		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}
		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}
		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
		}
		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}
	}
}
