package com.selbero.azimov.interfaces;

import java.util.Collection;

/**
 * The tags of one item, and the user's choice of their own tags.
 */
public interface TagsController {

    /**
     * @return true when the item has active tags
     */
    boolean hasTags();

    /**
     * @return the tags the item has now
     */
    Collection<Tag> getActiveTags();

    /**
     * @return the tags the item has or had
     */
    Collection<Tag> getTags();

    /**
     * @return every tag there is, active when the item has it
     */
    Collection<Tag> getAllTags();

    /**
     * Makes these the item's tags; only the signed-in attendee's own tags are changed.
     */
    void setActiveTags(Collection<Long> tagSerials);
}
