/*
 * Builds Android button views from a ButtonSetting in three families: CustomButton instances
 * through createButton, sized from the app config, plain Button or ImageButton views for the
 * action bar through getButtonFromSettings, and non-clickable views for the sliding panel. Each
 * family picks its variant from the setting's format or text and then applies size, text style,
 * icon and background. Sizes are resource or config values multiplied by the display scale factor.
 * Where a configured background image exists, the pressed state is a darkened copy of it placed
 * before the default state in a StateListDrawable; otherwise a colour or a bundled drawable is
 * used. The context is cast to SliderContext for config and scale, so it must be one.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.NinePatchBitmapFactory;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.context.SliderContext;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.utils.AndroidCompatibility;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.widgets.CustomButton;

public class CustomButtonFactory {

	/**
	 * Base size before scaling: the width of square or unsized small buttons and the height of
	 * every wide button.
	 */
	private static final int DEFAULT_BUTTON_SIZE = 50;
	/**
	 * Extra width, scaled, added to the measured text width of wide buttons.
	 */
	private static final int BUTTON_PADDING = 25;

	/**
	 * Used for resources and cast to SliderContext in most methods, so it must be a SliderContext.
	 */
	private final Context context;

	public CustomButtonFactory(final Context context) {
		this.context = context;
	}

	public CustomButton createButton(ButtonSetting settings) {
		return (settings.format == ButtonSetting.Format.WIDE) ? GetWideButton(settings) : GetSmallButton(settings);
	}

	public CustomButton createJsCallbackButton(final ButtonSetting settings, WebViewFragment parent) {
		final CustomButton customBtn = createButton(settings);
		// The click handler is built by BitrixMobile from the same settings and the parent
		// fragment.
		customBtn.setOnClickListener(BitrixMobile.createJsButtonHandler(settings, parent));
		return customBtn;
	}

	public View getButtonFromSettings(final ButtonSetting settings) {
		return (settings.format == ButtonSetting.Format.WIDE) ? createTextButton(settings) : createIconButton(settings);
	}

	public View getSlidingPanelButton(ButtonSetting settings) {
		// Empty text selects the icon-only view; otherwise a text view, with the icon on its left
		// if one is set.
		return (settings.text.isEmpty()) ? createSlidingPanelIconButton(settings) : createSlidingPanelTextButton(settings);
	}

	private Button createTextButton(final ButtonSetting setting) {
		Button btn = getTextButton(setting);
		// With a configured background image, the text sits on that image scaled to the text
		// bounds; without one, the background is cleared and a press is shown only by fainter
		// text.
		int textColor = ((SliderContext) this.context).getAppConfig().buttons.textColor;
		Bitmap mainBitmap = ((SliderContext) this.context).getAppConfig().buttons.mainBackgroundImage;
		if (mainBitmap != null) {
			Drawable background = getBackgroundForTextButton(btn.getPaint(), setting.text, mainBitmap);
			btn.setTextColor(textColor);

			AndroidCompatibility.setViewBackground(btn, background);
		} else {
			int alpha = 80;
			ColorDrawable pressedColor = new ColorDrawable(textColor);
			pressedColor.setAlpha(alpha);
			// ColorDrawable applies the alpha to the colour, so opaque 0xFF112233 becomes
			// 0x50112233 (80 of 255).
			int pressedColorWithAlpha = pressedColor.getColor();
			// The pressed spec must come first because ColorStateList takes the first match and
			// the empty spec matches every state.
			int[][] states = new int[][] {
					new int[] { android.R.attr.state_pressed },
					new int[] {}
			};
			int[] colors = new int[] {
					pressedColorWithAlpha,
					textColor
			};
			ColorStateList textColors = new ColorStateList(states, colors);
			btn.setTextColor(textColors);
			AndroidCompatibility.setViewBackground(btn, null);
		}
		return btn;
	}

	private ImageButton createIconButton(final ButtonSetting setting) {
		ImageButton button = new ImageButton(this.context);
		// The button is a square whose side is the resource value times the scale, e.g. 40 at
		// scale 1.5 gives 60 px.
		float scale = ((SliderContext) this.context).displayInfo.getScaleFactor();
		int btnSizeSquare = context.getResources().getInteger(R.integer.actionbar_iconbutton_sizesquare);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(btnSizeSquare*scale), (int)(btnSizeSquare*scale));
		Bitmap mainBitmap = ((SliderContext) this.context).getAppConfig().buttons.mainBackgroundImage;

		StateListDrawable background = new StateListDrawable();

		if (mainBitmap != null) {
			// The pressed copy has the same size and pixel config as the source image.
			Bitmap pressedStateBitmap = Bitmap.createBitmap(mainBitmap.getWidth(), mainBitmap.getHeight(), mainBitmap.getConfig());
			Canvas canvas = new Canvas(pressedStateBitmap);
			Paint paint = new Paint();
			// Darken the background for the pressed state
			paint.setColorFilter(new LightingColorFilter(0xFF888888, 1));

			// LightingColorFilter multiplies each colour channel by 0x88/0xFF and adds 1 to blue,
			// so a channel of 255 becomes 136.
			canvas.drawBitmap(mainBitmap, 0, 0, paint);
			// The pressed state is added before the empty state, which matches everything and
			// would otherwise always win.
			background.addState(
					new int[]{ android.R.attr.state_pressed },
					new BitmapDrawable(this.context.getResources(), pressedStateBitmap) );
			background.addState(
					new int[]{},
					new BitmapDrawable(this.context.getResources(), mainBitmap));
		}
		else
		{
			// Without an image, a press shows the resource colour and the idle button is
			// transparent.
			background.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(this.context.getResources().getColor(R.color.actionbar_iconbutton_background_pressed)));
			background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		}
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		button.setLayoutParams(params);
		button.setAdjustViewBounds(true);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setImageBitmap(setting.icon);
		int btnPadding = context.getResources().getInteger(R.integer.actionbar_iconbutton_padding);
		// The padding is scaled like the size, leaving room for CENTER_INSIDE to fit the whole
		// icon within the square.
		button.setPadding((int)(btnPadding*scale), (int)(btnPadding*scale), (int)(btnPadding*scale), (int)(btnPadding*scale)); // For display all icon

		AndroidCompatibility.setViewBackground(button, background);
		return button;
	}

	/**
	 *  Creating of Button with text and icon. Used for "left" and "right" button.
	 */
	public Button createTextWithIconButton(final ButtonSetting setting){
		// Starts from the shared text button, then adds the icon on the left, scaled so its short
		// side is the resource value times the scale.
		Button btn = getTextButton(setting);
		Bitmap mainBitmap = ((SliderContext) this.context).getAppConfig().buttons.mainBackgroundImage;
		btn.setTextColor(((SliderContext) this.context).getAppConfig().buttons.textColor);

		// Set icon for this button
		Bitmap icon = setting.icon;
		if (icon != null) {
			int scaleSide = context.getResources().getInteger(R.integer.actionbar_iconbutton_scaleside);
			Drawable bkg = getScaledDrawableForTextButton(icon, scaleSide);
			btn.setCompoundDrawablesWithIntrinsicBounds(bkg, null, null, null);

			int drawablePadding = context.getResources().getInteger(R.integer.actionbar_iconbutton_drawable_padding);
			btn.setCompoundDrawablePadding(drawablePadding);
		}

		if (mainBitmap != null) {
			// Same pressed and idle background as in createTextButton, sized to the text bounds.
			Drawable bkg = getBackgroundForTextButton(btn.getPaint(), setting.text, mainBitmap);
			AndroidCompatibility.setViewBackground(btn, bkg);
		} else {
			// Without an image, the same pressed colour and transparent idle state as the icon
			// button are used.
			StateListDrawable backgroundText = new StateListDrawable();
			backgroundText.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(this.context.getResources().getColor(R.color.actionbar_iconbutton_background_pressed)));
			backgroundText.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
			AndroidCompatibility.setViewBackground(btn, backgroundText);
		}

		return btn;
	}

	private View createSlidingPanelIconButton(ButtonSetting setting) {
		ImageButton btn = new ImageButton(this.context);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Bitmap icon = setting.icon;

		btn.setLayoutParams(params);
		// The view is made non-clickable so it does not take clicks itself.
		btn.setClickable(false);
		btn.setAdjustViewBounds(true);
		btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		btn.setImageBitmap(icon);

		return btn;
	}

	private View createSlidingPanelTextButton(ButtonSetting setting) {
		Button btn = new Button(this.context);
		// Width wraps the text and height fills the parent row.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		btn.setLayoutParams(params);
		btn.setClickable(false);
		btn.setAllCaps(false);
		btn.setText(setting.text);
		// setTextSize with a plain number uses scaled pixels (sp).
		btn.setTextSize(context.getResources().getInteger(R.integer.slidingpanel_button_textsize));
		btn.setTypeface(Typeface.DEFAULT);
		btn.setTextColor(((SliderContext) this.context).getAppConfig().slidingPanel.textColor);

		btn.setSingleLine(true);
		btn.setEllipsize(TextUtils.TruncateAt.END);

		// Set icon for this button
		Bitmap icon = setting.icon;
		if (icon != null) {
			int scaleFactor = context.getResources().getInteger(R.integer.slidingpanel_icon_scalefactor);
			Drawable bkg = getScaledDrawableForTextButton(icon, scaleFactor);
			btn.setCompoundDrawablesWithIntrinsicBounds(bkg, null, null, null);

			int drawablePadding = context.getResources().getInteger(R.integer.slidingpanel_drawable_padding);
			btn.setCompoundDrawablePadding(drawablePadding);
		}
		return btn;
	}

	/**
	 * Shared base for text buttons: the height is the icon square side times the scale, the width
	 * wraps the text, and text stays on one line without caps and is cut with an ellipsis at the
	 * end.
	 */
	private Button getTextButton(ButtonSetting setting) {
		Button btn = new Button(this.context);
		float scale = ((SliderContext) this.context).displayInfo.getScaleFactor();

		int btnSizeSquare = context.getResources().getInteger(R.integer.actionbar_iconbutton_sizesquare);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(btnSizeSquare*scale));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		btn.setLayoutParams(params);

		btn.setAllCaps(false);
		btn.setSingleLine(true);
		btn.setEllipsize(TextUtils.TruncateAt.END);
		btn.setTextSize(context.getResources().getInteger(R.integer.actionbar_textbutton_textsize));
		btn.setTypeface(Typeface.DEFAULT);
		btn.setText(setting.text);
		return btn;
	}

	/**
	 * The short side becomes scaleFactor*scale and the long side follows the aspect ratio, so 30x20
	 * with scaleFactor 10 and scale 2 gives 30x20.
	 */
	private Drawable getScaledDrawableForTextButton(Bitmap bmp, int scaleFactor) {

		// Get scaleFactor for device
		float scale = ((SliderContext) this.context).displayInfo.getScaleFactor();

		Drawable bkg;
		// Wide and tall bitmaps keep their aspect ratio, while a square one gets both sides equal;
		// each (int) cast truncates.
		int width = bmp.getWidth(), height = bmp.getHeight();
		if (width > height) {
			bkg = new BitmapDrawable(this.context.getResources(),
					Bitmap.createScaledBitmap(bmp, (int) (scaleFactor * scale * ((float) width / height)),(int)(scaleFactor*scale), false));
		} else if (width < height){
			bkg = new BitmapDrawable(this.context.getResources(),
					Bitmap.createScaledBitmap(bmp, (int) (scaleFactor * scale), (int) (scaleFactor * scale * ((float) height / width)), false));
		} else {
			bkg = new BitmapDrawable(this.context.getResources(),
					Bitmap.createScaledBitmap(bmp, (int) (scaleFactor * scale), (int) (scaleFactor * scale), false));
		}
		return bkg;
	}

	private Drawable getBackgroundForTextButton(Paint btnPaint, String btnText, Bitmap bitmap) {
		// Square for text of button
		Rect bounds = new Rect();
		// The background is scaled to the text's own bounds, so text padding is not included;
		// empty text gives one pixel, since a bitmap cannot be scaled to zero size.
		btnPaint.getTextBounds(btnText, 0, btnText.length(), bounds);

		int width = Math.max(1, bounds.width());
		int height = Math.max(1, bounds.height());

		// Scaling without filtering keeps hard pixel edges.
		Drawable bgDrawable = new BitmapDrawable(this.context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, false));
		StateListDrawable background = new StateListDrawable();

		// The pressed copy matches the scaled bitmap's size and config, then gets the same
		// darkening filter as the icon button.
		Bitmap pressedStateBitmap = Bitmap.createBitmap(((BitmapDrawable)bgDrawable).getBitmap().getWidth(), ((BitmapDrawable)bgDrawable).getBitmap().getHeight(), ((BitmapDrawable)bgDrawable).getBitmap().getConfig());
		Canvas canvas = new Canvas(pressedStateBitmap);

		Paint paint = new Paint();
		// Darken the background for the pressed state
		paint.setColorFilter(new LightingColorFilter(0xFF888888, 1));

		canvas.drawBitmap(((BitmapDrawable)bgDrawable).getBitmap(), 0, 0, paint);

		background.addState(
				new int[]{ android.R.attr.state_pressed },
				new BitmapDrawable(this.context.getResources(), pressedStateBitmap) );
		background.addState(
				new int[]{},
				new BitmapDrawable(this.context.getResources(), ((BitmapDrawable)bgDrawable).getBitmap()));

		return background;
	}

	private CustomButton GetSmallButton (ButtonSetting settings) {

		float scale = ((SliderContext) this.context).displayInfo.getScaleFactor();

		final AppConfig.Buttons buttonsConfig = AppActivity.instance.getAppConfig().buttons;

		// Height and width come from the config in unscaled units.
		int smallButtonHeight = (int)buttonsConfig.buttonHeight;
		int customButtonWidth = (int)buttonsConfig.buttonWidth;
		boolean useSquareButtons = buttonsConfig.useSquareButtons;
		CustomButton item = new CustomButton(this.context, useSquareButtons, settings.position, settings.text);
		// Width falls back to 50 when unset or non-positive, or when square buttons are on; at
		// scale 2 it becomes (int)(50*2+0.5)=100 px, with +0.5 rounding to nearest.
		if (customButtonWidth <= 0 || useSquareButtons)
		{
			customButtonWidth = DEFAULT_BUTTON_SIZE;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(customButtonWidth * scale + 0.5F), (int)(smallButtonHeight * scale));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		item.setLayoutParams(params);
		item.setIcon(new BitmapDrawable(this.context.getResources(), settings.icon));
		Drawable mainBackgroundDrawable = null;
		if (buttonsConfig.stretchable.flag)
		{
			if (buttonsConfig.mainBackgroundImage != null)
			{
				// The nine-patch stretches a single pixel at the configured position when
				// positive, or at the image centre otherwise, e.g. a 40x30 image with no position
				// stretches the pixel at (20,15).
				int x = (int)(buttonsConfig.stretchable.mainPositionHorizontal > 0 ? buttonsConfig.stretchable.mainPositionHorizontal : buttonsConfig.mainBackgroundImage.getWidth() / 2);
				int y = (int)(buttonsConfig.stretchable.mainPositionVertical > 0 ? buttonsConfig.stretchable.mainPositionVertical : buttonsConfig.mainBackgroundImage.getHeight() / 2);
				mainBackgroundDrawable = NinePatchBitmapFactory.createNinePatchDrawable(
						item.getResources(), buttonsConfig.mainBackgroundImage,
						x, y, x + 1, y + 1, Utils.createUniqueName("drawable"));
			}
		}
		else
		{
			// Without stretching, the background image is used as a plain bitmap drawable.
			mainBackgroundDrawable = new BitmapDrawable(buttonsConfig.mainBackgroundImage);
		}
		// The bundled button background is used whenever no drawable was built.
		if (mainBackgroundDrawable == null)
		{
			mainBackgroundDrawable = item.getResources().getDrawable(R.drawable.btn_background);
		}
		item.setBg(mainBackgroundDrawable);
		return item;
	}

	private CustomButton GetWideButton(ButtonSetting settings) {
		final AppConfig.Buttons buttonsConfig = AppActivity.instance.getAppConfig().buttons;
		boolean useSquareButtons = buttonsConfig.useSquareButtons;
		CustomButton item = new CustomButton(this.context, useSquareButtons, settings.position, settings.text);
		float scale = ((SliderContext) this.context).displayInfo.getScaleFactor();

		Paint textPaint = new Paint();
		final int titleSize = 15;
		final Rect bounds = new Rect();
		// Text is measured at 15 times the scale factor of AppActivity.instance, not of this
		// context.
		textPaint.setTextSize(AppActivity.instance.displayInfo.getScaleFactor() * titleSize);

		// With null text the bounds stay empty, so the width is padding alone, e.g. 50 px at scale
		// 2.
		if (settings.text != null) {
			final int textLength = settings.text.length();
			textPaint.getTextBounds(settings.text, 0, textLength, bounds);
		}

		// Width is the text width plus 25 times the scale, e.g. 80 px text at scale 2 gives 130
		// px; height is 50 times the scale.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(bounds.width() + BUTTON_PADDING * scale), (int) (DEFAULT_BUTTON_SIZE * scale));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		item.setLayoutParams(params);

		Drawable mainBackDrawable = null;
		if (buttonsConfig.stretchable.flag)
		{
			if (buttonsConfig.mainBackgroundImage != null)
			{
				// Unlike small buttons, the configured positions are used as they are with no
				// centre fallback, so 0 stretches the top-left pixel.
				int x = (int)(buttonsConfig.stretchable.mainPositionHorizontal);
				int y = (int)(buttonsConfig.stretchable.mainPositionVertical);
				mainBackDrawable = NinePatchBitmapFactory.createNinePatchDrawable(
						item.getResources(), buttonsConfig.mainBackgroundImage,
						x, y, x + 1, y + 1,
						Utils.createUniqueName("drawable"));
			}
		}
		else
		{
			mainBackDrawable = new BitmapDrawable(buttonsConfig.mainBackgroundImage);
		}
		if (mainBackDrawable == null)
		{
			// Same fallback to the bundled background as for small buttons.
			mainBackDrawable = item.getResources().getDrawable(R.drawable.btn_background);
		}
		item.setBg(mainBackDrawable);
		return item;
	}
}
