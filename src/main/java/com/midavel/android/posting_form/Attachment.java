/*
 * An immutable description of a file attached to a posting form. It is built by one of three
 * factories: from a user-picked local file, from a disk file's JSON, or from an initial-data JSON
 * entry. The first two share one constructor, and initial data uses another. Initial-data entries
 * that have neither a preview URL nor an icon URL look up a built-in icon in filetypeIcons.
 * sharedInit must run before such entries are built, since it loads that map once from an XML raw
 * resource.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.midavel.android.R;
import com.midavel.android.app_config.XmlConfig;
import com.midavel.android.helpers.UrlRecognizer;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Option;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Attachment {
  /**
   * INITIAL_DATA comes only from fromInitialData; USER comes from fromLocalFile and fromBxDisk.
   */
  public enum Source {INITIAL_DATA, USER}
  public enum ThumbnailType {ICON, PREVIEW}

  public final Option<String> id;
  public final String filename;
  public final String type;
  public final boolean isLocalFile;
  public final Uri thumbnailUri;
  /**
   * Stays 0 unless the initial JSON gives neither previewImageUrl nor iconUrl.
   */
  public final int thumbnailResourceId;

  public final ThumbnailType thumbnailType;
  public final Source source;
  public final Option<Uri> dataUri;
  public final JSONObject originalJson;

  private static Map<String, Integer> filetypeIcons = null;

  public static void sharedInit(Context context) {
    // Later calls reuse the map from the first call, so the XML is parsed once per process.
    if (filetypeIcons == null) {
      filetypeIcons = loadBuiltinFiletypeIcons(context);
    }
  }

  public static Attachment fromLocalFile(Uri dataUri, String filename, Uri thumbnailUri, ThumbnailType thumbnailType) {
    return new Attachment(Source.USER, dataUri, filename, thumbnailUri, thumbnailType, null);
  }

  public static Attachment fromBxDisk(JSONObject json) {
    Uri dataUri = Uri.parse(UrlRecognizer.getFinalURL(json.optString("URL", "")));

    String filename = json.optString("NAME");

    Uri thumbnailUri = Uri.parse(UrlRecognizer.getFinalURL(json.optString("IMAGE", "")));

    // Uses the local-file constructor, so isLocalFile is true and id is none, while originalJson
    // still keeps the disk JSON.
    return new Attachment(Source.USER, dataUri, filename, thumbnailUri, ThumbnailType.ICON, json);
  }

  public static Attachment fromInitialData(JSONObject json) throws JSONException {
    return new Attachment(json);
  }

  private Attachment(Source source, Uri fileUri, String filename, Uri thumbnailUri, ThumbnailType thumbnailType, JSONObject originalJson) {
    this.source = source;
    this.dataUri = Option.some(fileUri);
    this.id = Option.none();
    this.filename = filename;
    // The extension without its dot: "report.pdf" gives "pdf", and a name without an extension
    // gives "".
    this.type = FilenameUtils.getExtension(filename);
    this.isLocalFile = true;
    this.thumbnailUri = thumbnailUri;
    this.thumbnailResourceId = 0;
    this.thumbnailType = thumbnailType;
    this.originalJson = originalJson;
  }

  private Attachment(JSONObject json) throws JSONException {
    this.source = Source.INITIAL_DATA;
    this.originalJson = json;

    // A missing url key yields none; a present one is passed through getFinalURL.
    this.dataUri = Option.option(originalJson.optString("url", null)).map(new Callable1<String, Uri>() {
      @Override
      public Uri call(String url) throws Exception {
        return Uri.parse(UrlRecognizer.getFinalURL(url));
      }
    });

    // The lowercase id wins; ID is used only when id is absent.
    this.id = Option.option(originalJson.optString("id", null)).orElse(Option.option(originalJson.optString("ID", null)));
    // optString without a fallback gives "" when the key is missing.
    this.filename = originalJson.optString("name");
    this.type = originalJson.optString("type");
    this.isLocalFile = false;

    int thumbnailResourceId = 0;
    String thumbnailUrl = originalJson.optString("previewImageUrl", null);
    // A preview outranks an icon: JSON with both previewImageUrl and iconUrl becomes PREVIEW with
    // the preview URL.
    if (thumbnailUrl != null) {
      this.thumbnailType = ThumbnailType.PREVIEW;
    } else {
      this.thumbnailType = ThumbnailType.ICON;
      thumbnailUrl = originalJson.optString("iconUrl", null);
      if (thumbnailUrl == null) {
        // Unlike optString above, getString throws JSONException when type is missing.
        String filetype = originalJson.getString("type");
        // Requires sharedInit to have run; before that, filetypeIcons is null.
        Integer iconResourceId = filetypeIcons.get(filetype);
        thumbnailResourceId = iconResourceId != null ? iconResourceId : 0;

        // Both a type absent from the map and an icon name that resolved to 0 fall back to the
        // unknown icon.
        if (thumbnailResourceId == 0) {
          thumbnailResourceId = R.drawable.filetype_icon_unknown;
        }
      }
    }
    this.thumbnailUri = Uri.parse(UrlRecognizer.getFinalURL(thumbnailUrl));
    this.thumbnailResourceId = thumbnailResourceId;
  }

  private static Map<String, Integer> loadBuiltinFiletypeIcons(Context context) {
    Map<String, Integer> filetypeIcons = new HashMap<>();

    Resources res = context.getResources();

    Document xml = XmlConfig.read(res.openRawResource(R.raw.file_type_icons));
    // The document's first child is taken as the root whose children list the type-to-icon
    // entries.
    Node filetypeIconsNode = xml.getChildNodes().item(0);
    NodeList filetypeIconNodes = filetypeIconsNode.getChildNodes();

    String resourcePackageName = context.getPackageName();

    for (int i = 0; i < filetypeIconNodes.getLength(); ++i) {
      Node filetypeIconNode = filetypeIconNodes.item(i);

      // Skips non-element nodes such as whitespace text between entries.
      if (filetypeIconNode.getNodeType() != Node.ELEMENT_NODE)
        continue;

      String iconResourceName = filetypeIconNode.getAttributes().getNamedItem("icon").getTextContent();
      // With a null resource type, the icon name must include its type, such as drawable/name. A
      // name that cannot be resolved gives 0.
      int iconResourceId = res.getIdentifier(iconResourceName, null, resourcePackageName);
      String type = filetypeIconNode.getAttributes().getNamedItem("name").getTextContent();
      // A repeated name attribute overwrites the earlier entry.
      filetypeIcons.put(type, iconResourceId);
    }

    return filetypeIcons;
  }
}
