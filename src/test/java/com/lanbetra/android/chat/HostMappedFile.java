package com.lanbetra.android.chat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of reading an apk's signature, which Robolectric leaves out: Android's
 * verifier (android.util.apk) maps the archive's sections into memory to digest them, and the
 * JVM cannot build Android's mapped buffers. Here the host reads the same bytes from the file, so
 * PackageManager.getPackageArchiveInfo(path, GET_SIGNATURES) verifies the APK Signature Scheme
 * v2/v3 block for real. A test that reads an archive's signatures names it in
 * @Config(shadows = HostMappedFile.class).
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class HostMappedFile {
	@RealObject
	private Object real;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
			long offset, int size) throws Exception {
		// The offset counts from the section's start in the file, so it is added to mFilePosition.
		FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
		long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
		ByteBuffer bytes = ByteBuffer.allocate(size);
		FileInputStream file = new FileInputStream(fd); // not closed: the verifier owns the file
		// A positional read may return fewer bytes than asked and leaves the channel's own
		// position alone; loop until the buffer is full, and treat -1 as the file ending short of
		// size.
		while (bytes.hasRemaining()) {
			if (file.getChannel().read(bytes, start + bytes.position()) < 0) {
				throw new IOException("the archive ends early");
			}
		}
		// Flipped so the digester reads exactly the size bytes just filled.
		bytes.flip();
		Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
		// The digester's class need not be public, so the method is opened by reflection.
		consume.setAccessible(true);
		consume.invoke(digester, bytes);
	}
}
