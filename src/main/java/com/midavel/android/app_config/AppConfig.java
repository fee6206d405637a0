package com.midavel.android.app_config;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.midavel.android.AppActivity;
import com.midavel.android.graphics.BackgroundDrawable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the application's visual configuration; every field tagged with Value is bound by name to
 * a key in the config JSON. Nested group fields stay null until filled, so readers must check
 * them.
 */
public class AppConfig {

		public static final String BACKGROUND_FILL_MODE_STRETCH = "stretch";
		public static final String BACKGROUND_FILL_MODE_REPEAT = "repeat";
		public static final String BACKGROUND_FILL_MODE_CROP = "crop";

		// Color value meaning "no color set"
		public static final int EMPTY_COLOR_VALUE = 0;

		/**
		 * Marks a config field and describes how it is bound to its JSON value
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		public @interface Value {
			/** Name of JSON value
			 * Example: { ... "values":{ "value_name": "some json value" } ... }
			 * */
			String name();

			/**
			 * Class of a field value. Optional, intended for platform specific formats like Color or Bitmap
			 */
			Class valueClass() default void.class;

			/**
			 * Whether a default value may be used for this field
			 */
			boolean enableDefaultValue() default true;

			/**
			 * A name of the config object field which should be used as a default value for this field.
			 * A name of the field should looks like "config.<config_group>.<top_value_name>[.<nested_value_name>]",
			 * like "config.main_background.color"
			 */
			String fallback() default "";

			/**
			 * When specifying a config value, you may fill one of two mutually exclusive values -
			 * color or bitmap image.
			 * Set this to mark which value takes priority when BOTH variants are set
			 * in the config file - concrete color and image reference.
			 * A priority field name should looks like "config.<config_group>.<top_value_name>[.<nested_value_name>]",
			 * like "config.main_background.color"
			 */
			String discardInPresenseOf() default "";

			/**
			 * Deprecation group name. Fields sharing the same group name are deprecated together, like:
			 * @Value(name="other_key", deprecationGroup="test-group")
			 * @Value(name="other_key2", deprecationGroup="test-group")
			 */
			String deprecationGroup() default "";

			/**
			 * Name of the value which replaces this deprecated field
			 */
			String deprecatedBy() default "";
		}
	
	/**
	 * Map of named values, e.g. button types to their images
	 */
	public static class Dictionary extends HashMap<String, Object> {}

	/**
	 * Configuration element describing the sliding panel
	 */
	public static class SlidingPanel {
		@Value(name = "text_color", valueClass = Color.class)
		public volatile int textColor = EMPTY_COLOR_VALUE;
		@Value(name = "background")
		public volatile Background background = null;
		public static class Background {
			@Value(name = "color", valueClass = Color.class)
			public volatile int color = EMPTY_COLOR_VALUE;
			/**
			 * The image is dropped when the color above is also set, matching createBackground,
			 * where a non-empty color wins.
			 */
			@Value(name = "image", discardInPresenseOf = "config.sliding_panel.background.color")
			public volatile Bitmap image = null;
			/**
			 * When image_large is absent, the plain image is used instead.
			 */
			@Value(name = "image_large", fallback = "config.sliding_panel.background.image",
					discardInPresenseOf = "config.sliding_panel.background.color")
			public volatile Bitmap imageLarge = null;
		}
	}

	// config/data transfer object
	public static class NativeInputPanel {
		@Value(name = "button_image")
		public volatile Bitmap image = null;
	}

	// Configuration values describing the buttons
	public static class Buttons {

		/**
		 * Holder class used as {@link Buttons#stretchable} field type
		 */
		public static class Stretchable {
			@Value(name = "flag")
			public volatile boolean flag = false;
			/**
			 * Position of the main button
			 */
			@Value(name = "main_position_horizontal")
			public volatile float mainPositionHorizontal = 0;
			@Value(name = "main_position_vertical")
			public volatile float mainPositionVertical = 0;
		}

		@Value(name = "stretchable")
		public volatile Stretchable stretchable = null;

		@Value(name = "type", valueClass = Bitmap.class)
		public volatile Dictionary types = null;
		// width and height of a just main ordinary button
		@Value(name = "button_width")
		public volatile float buttonWidth = 0;
		@Value(name = "button_height")
		public volatile float buttonHeight = 0;
		@Value(name = "text_color", valueClass = Color.class)
		public volatile int textColor = EMPTY_COLOR_VALUE;
		/**
		 * This one is left null when the config omits it, with no default substituted.
		 */
		@Value(name = "main_background_image", enableDefaultValue = false)
		public volatile Bitmap mainBackgroundImage = null;
		// flag which determine whether use new square buttons or not
		@Value(name = "android_use_square_buttons")
		public volatile boolean useSquareButtons = false;
		@Value(name = "android_use_button_separator")
		// flag which determine whether to draw separators between buttons
		public volatile boolean useButtonSeparator = false;
		@Value(name = "android_button_separator_color", valueClass = Color.class)
		public volatile int squareButtonSeparatorColor = EMPTY_COLOR_VALUE; // color of the separator between squared buttons
	}
	
	public static class ControllerSettings {
		public static class ToolbarBackground {
			/**
			 * Its deprecatedBy names this field's own path; the group ties it to the older
			 * toolbar_bar_image keys below.
			 */
			@Value(name = "color", valueClass = Color.class, deprecatedBy = "config.controller_settings.toolbar_background.color", deprecationGroup = "toolbar-old-images")
			public volatile int color = EMPTY_COLOR_VALUE;
			@Value(name = "image", discardInPresenseOf = "config.controller_settings.toolbar_background.color")
				public volatile Bitmap image = null;
			@Value(name = "image_large", fallback = "config.controller_settings.toolbar_background.image",
					discardInPresenseOf = "config.controller_settings.toolbar_background.color")
				public volatile Bitmap imageLarge = null;
		}

		public static class NavigationBarBackground {
			@Value(name = "color", valueClass = Color.class, deprecatedBy = "config.controller_settings.navigation_bar_background.color", deprecationGroup = "navbar-old-images")
			public volatile int color = EMPTY_COLOR_VALUE;
			@Value(name = "image", discardInPresenseOf = "config.controller_settings.navigation_bar_background.color")
			public volatile Bitmap image = null;
			@Value(name = "image_large", fallback = "config.controller_settings.navigation_bar_background.image",
					discardInPresenseOf = "config.controller_settings.navigation_bar_background.color")
			public volatile Bitmap imageLarge = null;
		}

		public static class LoadingBackground {
			@Value(name = "color", valueClass = Color.class)
			public volatile int color = EMPTY_COLOR_VALUE;
			@Value(name = "image", discardInPresenseOf = "config.controller_settings.loading_background.color")
			public volatile Bitmap image = null;
			/**
			 * Falls back to the portrait image when no landscape image is given.
			 */
			@Value(name = "image_landscape", fallback = "config.controller_settings.loading_background.image",
					discardInPresenseOf = "config.controller_settings.loading_background.color")
			public volatile Bitmap imageLandscape = null;

			@Value(name = "fill_mode")
			public volatile String fillMode = null;				
		}

		public static class MainBackground {
			@Value(name = "color", valueClass = Color.class)
			public volatile int color = EMPTY_COLOR_VALUE;

			@Value(name = "image", discardInPresenseOf = "config.controller_settings.main_background.color")
			public volatile Bitmap image = null;

			@Value(name = "image_landscape", fallback = "config.controller_settings.main_background.image",
					discardInPresenseOf = "config.controller_settings.main_background.color")
			public volatile Bitmap imageLandscape = null;

			// how the image fills the background: "stretch", "repeat" or "crop"
			@Value(name = "fill_mode")
			public volatile String fillMode = null;
		}
		
		@Value(name = "main_background")
		public volatile MainBackground mainBackground = null;
		@Value(name = "loading_background")
		public volatile LoadingBackground loadingBackground = null;
		@Value(name = "navigation_bar_background")
		public volatile NavigationBarBackground navigationBarBackground = null;
		@Value(name = "toolbar_background")
		public volatile ToolbarBackground toolbarBackground = null;

		@Value(name = "title_color", valueClass = Color.class)
		public volatile int titleColor = EMPTY_COLOR_VALUE;
		/**
		 * The older flat keys; each names the nested navigation_bar_background value that replaces
		 * it, all in one deprecation group.
		 */
		@Value(name = "navigation_bar_image", deprecatedBy = "config.controller_settings.navigation_bar_background.image", deprecationGroup = "navbar-old-images")
		public volatile Bitmap navigationBarImage = null;
		@Value(name = "navigation_bar_image_large", deprecatedBy = "config.controller_settings.navigation_bar_background.image_large", deprecationGroup = "navbar-old-images")
		public volatile Bitmap navigationBarImageLarge = null;
		@Value(name = "toolbar_bar_image", deprecatedBy = "config.controller_settings.toolbar_background.image", deprecationGroup = "toolbar-old-images")
		public volatile Bitmap toolbarBarImage = null;
		@Value(name = "toolbar_bar_image_large", deprecatedBy = "config.controller_settings.toolbar_background.image_large", deprecationGroup = "toolbar-old-images")
		public volatile Bitmap toolbarBarImageLarge = null;
		@Value(name = "show_notification")
		public volatile boolean showNotification = false;
		
		@Value(name = "indicator_offset")
		public volatile float indicatorOffset = 0;
		@Value(name = "progressbar_color", valueClass = Color.class)
		public volatile int progressBarColor = EMPTY_COLOR_VALUE;
	}
	
	public static class Table {
		public static class CellBackground {
			@Value(name = "color", valueClass = Color.class)
			public volatile int color = EMPTY_COLOR_VALUE;
			@Value(name = "image", discardInPresenseOf = "config.table.cell_background.color")
			public volatile Bitmap image = null;
		}

		@Value(name = "cell_background")
		public volatile CellBackground cellBackground = null;

		@Value(
				name = "background_cell_color",
				valueClass = Color.class,
				deprecatedBy = "config.table.cell_background.color",
				deprecationGroup = "config.table.background_cell_*")
		public volatile int backgroundCellColor = EMPTY_COLOR_VALUE;
		/**
		 * Unlike its neighbours this field is not volatile, so a change made on another thread may
		 * not be seen promptly.
		 */
		@Value(
				name = "background_cell_image",
				deprecatedBy = "config.table.cell_background.image",
				deprecationGroup = "config.table.background_cell_*",
				discardInPresenseOf = "config.table.background_cell_color")
		public Bitmap backgroundCellImage = null;
		@Value(name = "row_height")
		public volatile float rowHeight = 0;
		/**
		 * A missing large-screen row height takes the normal row height.
		 */
		@Value(name = "row_height_large", fallback = "config.table.row_height")
		public volatile float rowHeightLarge = 0;
		@Value(name = "sections_text_color", valueClass = Color.class)
		public volatile int sectionsTextColor = EMPTY_COLOR_VALUE;
		@Value(name = "sections_background_color", valueClass = Color.class)
		public volatile int sectionsBackgroundColor = EMPTY_COLOR_VALUE;
		@Value(name = "cell_text_color", valueClass = Color.class)
		public volatile int cellTextColor = EMPTY_COLOR_VALUE;
		@Value(name = "cell_detail_text_color", valueClass = Color.class)
		public volatile int cellDetailTextColor = EMPTY_COLOR_VALUE;
	}
	
	/**
	 * Style of the badge which contained in the buttons
	 *
	 */
	public static class ButtonBadge {
		@Value(name = "radius")
		public volatile float radius = 0;
		@Value(name = "background_color", valueClass = Color.class)
		public volatile int backgroundColor = EMPTY_COLOR_VALUE;
		@Value(name = "text_color", valueClass = Color.class)
		public volatile int textColor = EMPTY_COLOR_VALUE;
		@Value(name = "border_color", valueClass = Color.class)
		public volatile int borderColor = EMPTY_COLOR_VALUE;
		@Value(name = "show_frame")
		public volatile boolean showFrame = false;
		@Value(name = "show_shining")
		public volatile boolean showShining = false;
	}

	/**
	 * Style of the standalone notification badge
	 *
	 */
	public static class NotificationBadge {
		@Value(name = "radius")
		public volatile float radius = 0;
		@Value(name = "background_color", valueClass = Color.class)
		public volatile int backgroundColor = EMPTY_COLOR_VALUE;
		@Value(name = "text_color", valueClass = Color.class)
		public volatile int textColor = EMPTY_COLOR_VALUE;
		@Value(name = "border_color", valueClass = Color.class)
		public volatile int borderColor = EMPTY_COLOR_VALUE;
		@Value(name = "show_frame")
		public volatile boolean showFrame = false;
		@Value(name = "show_shining")
		public volatile boolean showShining = false;
	}
	
	public static class PullDown {
		public static class Background {
			@Value(name = "color", valueClass = Color.class)
			public volatile int color = EMPTY_COLOR_VALUE;
			@Value(name = "image", discardInPresenseOf = "config.pull_down.background.color")
			public volatile Bitmap image = null;
		}

		@Value(name = "background")
		public volatile Background background = null;

		@Value(name = "icon")
		public volatile Bitmap icon = null;
		@Value(name = "arrow_color", valueClass = String.class)
		public volatile String arrowColor = null;
		@Value(name = "text_color", valueClass = Color.class)
		public volatile int textColor = EMPTY_COLOR_VALUE;
		@Value(name = "text_style")
		public volatile String textStyle = null;
		@Value(name = "date_text_color", valueClass = Color.class)
		public volatile int dateTextColor = EMPTY_COLOR_VALUE;
	}
	
	public static class NotificationIcons {
		@Value(name = "left_icon")
		public volatile Bitmap leftIcon = null;
		@Value(name = "left_icon_act")
		public volatile Bitmap leftIconActive = null;
		
		@Value(name = "right_icon")
		public volatile Bitmap rightIcon = null;

		@Value(name = "right_icon_act")
		public volatile Bitmap rightIconActive = null;
	}
	
	public static class CategorySwitcher {
		@Value(name = "background_color", valueClass = Color.class)
		public volatile int backgroundColor = EMPTY_COLOR_VALUE;
		// normal text color, when the button is NOT active (not highlighted)
		@Value(name = "button_text_color", valueClass = Color.class)
		public volatile int buttonTextColor = EMPTY_COLOR_VALUE;
		// active text color, when the button is active (highlighted)
		@Value(name = "button_text_color_selected", valueClass = Color.class)
		public volatile int buttonTextColorSelected = EMPTY_COLOR_VALUE;
		// color of button, when the button is active (highlighted)
		@Value(name = "button_background_color_selected", valueClass = Color.class)
		public volatile int buttonBackgroundColorSelected = EMPTY_COLOR_VALUE;
		@Value(name = "button_width")
		public volatile float buttonWidth = 0;
		@Value(name = "button_height")
		public volatile float buttonHeight = 0;
		/**
		 * A missing landscape height takes the portrait button_height.
		 */
		@Value(name = "button_height_landscape", fallback = "config.category_switcher.button_height")
		public volatile float buttonHeightLandscape = 0;
	}
	
	public static class Slider {
		@Value(name = "enableLeft")
		public volatile boolean enableLeft = false;
		@Value(name = "enableRight")
		public volatile boolean enableRight = false;
	}
	
	public static class AppSettings {
		@Value(name = "use_top_bar")
		public volatile boolean useActionBar = false;
		@Value(name = "use_slider")
		public volatile boolean useSwipePage = false;
	}
	
	/**
	 * Object, implementing this interface will be notified when the configuration changes if it was
	 * added as listener by {@link #registerConfigurationObserver} method 
	 */
	public interface ConfigurationObserver {
		void onAppConfigChanged();
	}
	
	@Value(name = "buttons")
	public volatile Buttons buttons = null;
	@Value(name = "controller_settings")
	public volatile ControllerSettings controllerSettings = null;
	@Value(name = "table")
	public volatile Table table = null;
	@Value(name = "button_badge")
	public volatile ButtonBadge buttonBadge = null;
	@Value(name = "notification_badge")
    public volatile NotificationBadge notificationBadge = null;
	@Value(name = "pull_down")
	public volatile PullDown pullDown = null;
	@Value(name = "notification_icons")
	public volatile NotificationIcons notificationIcons = null;
	@Value(name = "category_switcher")
	public volatile CategorySwitcher categorySwitcher = null;
	@Value(name = "sliding_panel")
	public volatile SlidingPanel slidingPanel = null;
	@Value(name = "native_input_panel")
	public volatile NativeInputPanel nativeInputPanel = null;
	@Value(name = "slider")
	public volatile Slider slider = null;
	@Value(name = "additional")
	public volatile AppSettings appSettings = null;
	
	/**
	 * Synchronized, and notification goes over a copy, so observers may register or unregister
	 * during notification and from other threads.
	 */
	private final Set<ConfigurationObserver> configurationObservers = Collections.synchronizedSet(new HashSet<ConfigurationObserver>());
	
	/**
	 * Adds a listener for config changes. See {@link ConfigurationObserver#onAppConfigChanged()} 
	 */
	public void registerConfigurationObserver(ConfigurationObserver observer) {
		configurationObservers.add(observer);
	}
	
	public void unregisterConfigurationObserver(ConfigurationObserver observer) {
		configurationObservers.remove(observer);
	}
	
	void notifyConfigurationObservers() {
		// Gives the calling thread a Looper before observers run, since they may create Handlers
		// that need one. A thread without a Looper gets one prepared once and keeps it.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		
		for (final ConfigurationObserver observer : new ArrayList<>(configurationObservers))
			observer.onAppConfigChanged();
	}
	
	/**
	 * Unknown values fall back to REPEAT, the same as an explicit "repeat"; a null argument throws
	 * NullPointerException. Note that "crop" maps to FIT_WITH_CROP.
	 */
	public static BackgroundDrawable.FillMode getBackgroundFillMode(String stringRepresentation) {
		return stringRepresentation.equals(AppConfig.BACKGROUND_FILL_MODE_STRETCH) ? BackgroundDrawable.FillMode.STRETCH
			: stringRepresentation.equals(AppConfig.BACKGROUND_FILL_MODE_REPEAT) ? BackgroundDrawable.FillMode.REPEAT
				: stringRepresentation.equals(AppConfig.BACKGROUND_FILL_MODE_CROP) ? BackgroundDrawable.FillMode.FIT_WITH_CROP
					: BackgroundDrawable.FillMode.REPEAT;
	}
	
	/**
	 * Creates a background depending on whether the color is set. If the color is set, returns it.
	 * Otherwise returns the image
	 */
	public static Drawable createBackground(Resources r, int color, Bitmap image) {
		// When the color is unset and the image is null, this still returns a BitmapDrawable that
		// draws nothing.
		return color != EMPTY_COLOR_VALUE ? new ColorDrawable(color)
				: new BitmapDrawable(r, image); 
	}
	
	/**
	 * Creates a background depending on whether the color is set. If the color is set, returns it.
	 * Otherwise for large screen - an image for large screens 
	 * Otherwise returns the default image
	 */
	public static Drawable createBackgroundConsideringLargeScreens(
			Resources r, int color, Bitmap image, Bitmap imageLarge) {
		// Needs AppActivity.instance and its displayInfo to be set already. On a large screen with
		// no large image, the normal image is used.
		return color != EMPTY_COLOR_VALUE ? new ColorDrawable(color)
				: AppActivity.instance.displayInfo.isLarge() ? (
					imageLarge != null ? new BitmapDrawable(r, imageLarge) :
						new BitmapDrawable(r, image)) 
						: new BitmapDrawable(r, image);
	}
	
	/**
	 * Creates a background depending on whether the color is set. If the color is set, returns it.
	 * Otherwise for landscape orientation - an image for landscape orientation 
	 * Otherwise returns the default image
	 */
	public static Drawable createBackgroundConsideringLandscapeOrientation(
			Resources r, int color, Bitmap image, Bitmap imageLandscape) {
		// Unlike the large-screen variant there is no fallback here: a null landscape image gives
		// an empty drawable in landscape. The caller is expected to resolve the fallback first.
		return color != EMPTY_COLOR_VALUE ? new ColorDrawable(color)
				: AppActivity.instance.displayInfo.isOrientationLandscape() ?
					 new BitmapDrawable(r, imageLandscape)
				: new BitmapDrawable(r, image); 
	}

}
