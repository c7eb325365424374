/*
 * Checks JNICapabilities against devices faked with Robolectric qualifiers and a shadowed
 * ActivityManager memory report. It covers pixel size, density, the tablet flag, RAM, the graphics
 * tier, texture choices, the low-tier resize and network availability. device() applies the fake
 * screen and memory first and only then builds a new JNICapabilities(true), so the object reads
 * the faked values.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** The JVM runs with 8 cores here (pom.xml), so the tiers follow RAM and screen size alone. */
public class CapabilitiesTest extends GameTestBase
{
	private JNICapabilities device(String qualifiers, long ramMB)
	{
		// Qualifiers give the screen width and height in dp plus a density bucket, for example
		// w411dp-h731dp-xxhdpi.
		RuntimeEnvironment.setQualifiers(qualifiers);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Megabytes to bytes. Available memory is a quarter of the total, so 4096 MB total gives
		// 1024 MB available.
		memory.totalMem = ramMB * 1048576;
		memory.availMem = memory.totalMem / 4;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		return new JNICapabilities(true);
	}

	@Test
	public void reportsTheDevice() throws Exception
	{
		// The player switches the device to Italian while the game runs.
		JNICapabilities current = JNICapabilities.getInstance();
		assertEquals(Locale.getDefault().getLanguage(), current.getCurrentLocaleIdentifier());
		// "+it" adds Italian to the current qualifiers. configurationChange delivers it to
		// onConfigurationChanged, which passes "it" to this same instance.
		RuntimeEnvironment.setQualifiers("+it");
		controller.configurationChange();
		assertEquals("it", current.getCurrentLocaleIdentifier());

		JNICapabilities caps = device("w411dp-h731dp-xxhdpi", 4096);
		// xxhdpi is 480 dpi, a density of 3.0, so 411 dp × 3 = 1233 px and 731 dp × 3 = 2193 px.
		assertEquals(1233, caps.getPixelWidth());
		assertEquals(2193, caps.getPixelHeight());
		assertEquals(480, caps.getDPI());
		assertEquals(3.0f, caps.getScreenDensity(), 0);
		assertEquals(168, caps.getDPIScaleFactor());
		assertFalse(caps.isTablet());
		assertEquals(4096L * 1048576, caps.getTotalRAM());
		assertEquals(1024L * 1048576, caps.getAvailableRAM());
		assertEquals(8, caps.getNumberOfCores());
		// 4096 MB gives tier 2 with high-definition textures.
		assertEquals(2, caps.getGraphicsQuality());
		assertTrue(caps.isUsingHighDefTextures());
		File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		// The expected value is read the same way: cpu0's maximum in kHz divided by 1000, or -1
		// where that file cannot be read.
		int mhz = freq.canRead() ? Integer.parseInt(new String(Files.readAllBytes(freq.toPath())).trim()) / 1000 : -1;
		assertEquals(mhz, caps.getMaxCPUFreqMHz());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isNetworkAvailable is false; a connected Wi-Fi network makes it
		// true.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(caps.isNetworkAvailable());
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertTrue(caps.isNetworkAvailable());
		// The Wi-Fi check follows the shadow's list of networks. Cleared, it reports false; adding
		// network 7 with the Wi-Fi info makes it true.
		shadowOf(connectivity).clearAllNetworks();
		assertFalse(caps.isNetworkAvailableViaWifi());
		shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), wifi);
		assertTrue(caps.isNetworkAvailableViaWifi());
	}

	@Test
	public void qualityTiersAndTheLowTierResize()
	{
		// 2700 MB gives the middle tier 1, without high-definition textures and without a resize.
		JNICapabilities medium = device("w411dp-h731dp-xxhdpi", 2700);
		assertEquals(1, medium.getGraphicsQuality());
		assertFalse(medium.isUsingHighDefTextures());
		assertFalse(medium.needsToResize());

		// xxxhdpi is a density of 4.0, so 360×640 dp is 1440×2560 px. The resize brings the height
		// to 1080 px. Width becomes 1440 × 1080 / 2560 = 607.5, cut to 607, and density becomes
		// 4.0 × 1080 / 2560 = 1.6875.
		JNICapabilities low = device("w360dp-h640dp-xxxhdpi", 2000);
		assertEquals(0, low.getGraphicsQuality());
		assertTrue(low.needsToResize());
		assertEquals(1440, low.getScreenWidth());
		assertEquals(2560, low.getScreenHeight());
		assertEquals(607, low.getPixelWidth());
		assertEquals(1080, low.getPixelHeight());
		assertEquals(1.6875f, low.getScreenDensity(), 1e-6);

		// At mdpi this screen is 320×480 px. It stays at the low tier, but no resize is asked for.
		JNICapabilities smallLow = device("w320dp-h480dp-mdpi", 1700);
		assertEquals(0, smallLow.getGraphicsQuality());
		assertFalse(smallLow.needsToResize());
	}

	@Test
	public void dpiScaleFactorAndTablets()
	{
		assertEquals(96, device("w800dp-h1280dp-ldpi", 4096).getDPIScaleFactor());
		JNICapabilities tablet = device("w600dp-h1024dp-mdpi", 4096);
		assertEquals(88, tablet.getDPIScaleFactor());
		assertTrue(tablet.isTablet());
		// 580 dp wide still counts as a tablet.
		assertTrue(device("w580dp-h940dp-mdpi", 4096).isTablet());
		JNICapabilities small = device("w320dp-h480dp-mdpi", 4096);
		assertTrue(small.isUsingResampledTextures());
		assertEquals(56, small.getDPIScaleFactor());
	}
}
