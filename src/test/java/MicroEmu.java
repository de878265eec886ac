/*
 * Builds, once per JVM, a headless MicroEmulator: an emulator context without a window, an
 * in-memory record store and a J2SE device with a 240x320 display, registered with DeviceFactory
 * so that MIDP classes find it.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets up MicroEmulator's 240x320 device without a window, so MIDP classes run in tests. */
final class MicroEmu {
	private static Common emulator;

	/**
	 * Synchronized together with the null check, so concurrent first calls set the device up once
	 * and every later call returns at once.
	 */
	static synchronized void init() {
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Resources come from the class loader of MicroEmu, so they must be on the test class
			// path.
			public InputStream getResourceAsStream(String name) {
				return MicroEmu.class.getResourceAsStream(name);
			}

			// Every platform request, such as opening a link, is refused.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		emulator = new Common(context);
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		J2SEDevice device = new J2SEDevice();
		device.init(context, "org/microemu/device/resizable/device.xml");
		((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		// The device is registered both with the emulator and with DeviceFactory's static holder.
		emulator.setDevice(device);
		DeviceFactory.setDevice(device);
	}
}
