package ischool.greening;

import java.util.ArrayList;

class TagList extends ArrayList<TagEntity> {
	private static final long serialVersionUID = 1L;

	public boolean contains(String tagName, String tagPrifix, String tagCategory) {
		for (TagEntity each : this) {
			if (each.match(tagName, tagPrifix, tagCategory)) {
				return true;
			}
		}

		return false;
	}

	public TagList listTags() {
		TagList tags = new TagList();

		for (TagEntity tag : this) {
			tags.add(tag);

			if (!tag.getTagName().isEmpty() && !tag.getTagPrifix().isEmpty()
					&& !tags.contains("", tag.getTagPrifix(), tag.getTagCategory())) {
				TagEntity t = new TagEntity();
				t.setTagCategory(tag.getTagCategory());
				t.setTagPrefix(tag.getTagPrifix());
				tags.add(t);
			}
		}

		return tags;
	}
}
