/*
 * Builds the emoticon picker: a grid backed by an `EmoticonAdapter`, plus a delete button that
 * reports to its own listener. Emoticons come from a bundled XML resource or from a server JSON
 * array. Both loaders only return the new emoticons, so callers pass each to `add` to show it.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.midavel.android.R;
import com.midavel.android.app_config.XmlConfig;
import com.midavel.android.functional.Fn;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Emoticons {
	private final Context context;
	private Fn.VoidProcedure onDeleteButtonClickListener = null;

	private final LayoutInflater layoutInflater;
	private final EmoticonAdapter adapter;

	public Emoticons(Context context) {
		this.context = context;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.adapter = new EmoticonAdapter(context);
	}

	public void add(Emoticon emoticon) {
		adapter.add(emoticon);
	}

	public void setOnEmoticonClickListener(Fn.VoidUnary<Emoticon> onEmoticonClickListener) {
		adapter.setOnEmoticonClickListener(onEmoticonClickListener);
	}

	public void setOnDeleteButtonClickListener(Fn.VoidProcedure onDeleteButtonClickListener) {
		this.onDeleteButtonClickListener = onDeleteButtonClickListener;
	}

	/**
	 * Tap listeners are read at tap time, so they may be set before or after this call.
	 */
	public View createView(ViewGroup containerView) {
		final View view = layoutInflater.inflate(R.layout.post_emoticon_panel, containerView, false);
		final GridView gridView = (GridView)view.findViewById(R.id.postEmoticonGrid);
		gridView.setAdapter(adapter);

		final ImageButton buttonView = (ImageButton)view.findViewById(R.id.postEmoticonDeleteButton);
		buttonView.setOnClickListener(v -> {
			if (onDeleteButtonClickListener != null) {
				onDeleteButtonClickListener.call();
			}
		});

		return view;
	}

	/**
	 * Takes the document's first child as the root and turns each element child into an emoticon,
	 * using its "bitmap" and "text" attributes. Text and comment nodes are skipped.
	 */
	public Collection<Emoticon> loadBuiltin() {
		final Collection<Emoticon> emoticons = new LinkedList<>();
		final Resources resources = context.getResources();
		final Document xml = XmlConfig.read(resources.openRawResource(R.raw.post_emoticons));
		final Node rootNode = xml.getChildNodes().item(0);
		final NodeList emoticonNodes = rootNode.getChildNodes();

		for (int i = 0; i < emoticonNodes.getLength(); ++i) {
			final Node emoticonNode = emoticonNodes.item(i);

			if (emoticonNode.getNodeType() == Node.ELEMENT_NODE) {
				final String bitmapName = emoticonNode.getAttributes().getNamedItem("bitmap").getTextContent();
				// With a null type, the bitmap name must carry its resource type, as in
				// "type/entry", for the lookup to succeed.
				final int bitmapId = resources.getIdentifier(bitmapName, null, context.getPackageName());
				final String text = emoticonNode.getAttributes().getNamedItem("text").getTextContent();
				final Bitmap image = BitmapFactory.decodeResource(resources, bitmapId);

				emoticons.add(new Emoticon(image, text));
			}
		}

		return emoticons;
	}

	/**
	 * Each object needs "url" and "symbol". One that lacks them is printed and skipped while the
	 * rest are kept, and an empty array gives an empty collection.
	 */
	public Collection<Emoticon> parseFromServer(JSONArray data) {
		final Collection<Emoticon> emoticons = new LinkedList<>();

		for (int i = 0; i < data.length(); ++i) {
			try {
				final JSONObject emoticonData = data.getJSONObject(i);
				final String url = emoticonData.getString("url");
				final String text = emoticonData.getString("symbol");

				emoticons.add(new Emoticon(url, text));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return emoticons;
	}
}
