/*
 * Holds a theme descriptor parsed by XStream from an XML document whose root element is "root".
 * The nested Version, ThemePreview, ThemeDesc and ThemeAppName objects receive the parsed
 * elements. convert() then copies them into flat maps and the previews list, and clears the nested
 * fields. It must therefore run once after parsing and before the maps are read.
 */
package com.elbelix.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@XStreamAlias("root")
public class ThemeBean {

	private int mData;

	public HashMap<String, String> mVersions;
	public HashMap<String, String> themeNames;
	public HashMap<String, String> themeDesc;
	public String themeIcon;
	public ArrayList<String> previews;
	public String themePackageName;

	public Version version;
	public ThemePreview themePreview;
	public ThemeDesc themeDescription;
	public ThemeAppName themeAppName;
	
	/**
	 * Uses the keys "en" and "cn" for names and descriptions, and "themeVersion" and
	 * "lockscreenVersion" for versions. A second call throws NullPointerException because the
	 * nested objects are already null by then.
	 */
	public void convert() {
		previews = themePreview.list;

		themeDesc = new HashMap<String, String>();
		themeDesc.put("en", themeDescription.en);
		themeDesc.put("cn", themeDescription.cn);

		themeNames = new HashMap<String, String>();
		themeNames.put("en", themeAppName.en);
		themeNames.put("cn", themeAppName.cn);

		mVersions = new HashMap<String, String>();
		mVersions.put("themeVersion", version.themeVersion);
		mVersions.put("lockscreenVersion", version.lockscreenVersion);

		version = null;
		themePreview = null;
		themeDescription = null;
		themeAppName = null;
	}

	public class Version implements Serializable {
		@XStreamAsAttribute
		public String themeVersion;
		@XStreamAsAttribute
		public String lockscreenVersion;
	}

	public class ThemePreview implements Serializable {
		/**
		 * Repeated "item" elements are gathered straight into the list, with no wrapper element.
		 */
		@XStreamImplicit(itemFieldName = "item")
		ArrayList<String> list;
	}

	public class ThemeDesc implements Serializable {
		public String en;
		public String cn;
	}

	public class ThemeAppName implements Serializable {
		public String en;
		public String cn;
	}
}
