/*
 * A list of tags that adds case-insensitive lookup and expands named, prefixed tags into extra
 * prefix-level entries.
 */
package ischool.greening;

import java.util.ArrayList;

class TagList extends ArrayList<TagEntity> {
	private static final long serialVersionUID = 1L;

	public boolean contains(String tagName, String tagPrefix, String tagCategory) {
		for (TagEntity each : this) {
			if (each.match(tagName, tagPrefix, tagCategory)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the tags in order, and after each tag with both a name and a prefix adds one nameless
	 * entry with that prefix and category, unless the copy already has one.
	 */
	public TagList listTags() {
		TagList tags = new TagList();

		for (TagEntity tag : this) {
			tags.add(tag);

			if (!tag.getTagName().isEmpty() && !tag.getTagPrefix().isEmpty()
					&& !tags.contains("", tag.getTagPrefix(), tag.getTagCategory())) {
				TagEntity t = new TagEntity();
				t.setTagCategory(tag.getTagCategory());
				t.setTagPrefix(tag.getTagPrefix());
				tags.add(t);
			}
		}

		return tags;
	}
}
