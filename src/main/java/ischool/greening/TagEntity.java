/*
 * Holds the name, prefix and category of one tag; the getters turn null into an empty string, and
 * matching compares all three parts without regard to case.
 */
package ischool.greening;

class TagEntity {
	private String _tagName;
	private String _tagPrefix;
	private String _tagCategory;

	/**
	 * All three parts must match, so an entity with an empty name matches only a query that passes
	 * an empty or null name.
	 */
	public boolean match(String tagName, String tagPrefix, String tagCategory) {
		if (!match(tagName, getTagName()))
			return false;

		if (!match(tagPrefix, getTagPrefix()))
			return false;

		if (!match(tagCategory, getTagCategory()))
			return false;

		return true;
	}

	public void setTagName(String _tagName) {
		this._tagName = _tagName;
	}

	public String getTagName() {
		if (_tagName == null)
			return "";

		return _tagName;
	}

	public void setTagPrefix(String _tagPrefix) {
		this._tagPrefix = _tagPrefix;
	}

	public String getTagPrefix() {
		if (_tagPrefix == null)
			return "";

		return _tagPrefix;
	}

	public void setTagCategory(String _tagCategory) {
		this._tagCategory = _tagCategory;
	}

	public String getTagCategory() {
		if (_tagCategory == null)
			return "";

		return _tagCategory;
	}

	/**
	 * Null and the empty string are treated as equal here.
	 */
	private boolean match(String a, String b) {
		if (a == null)
			a = "";

		if (b == null)
			b = "";

		return a.equalsIgnoreCase(b);
	}
}
