/*
 * Idea list item that carries only a title and reports a fixed UI type.
 */
package com.torbedor.iReader.idea.bean;

import com.android.internal.util.Predicate;

public class TitledIdea implements IdeaItem {
    private String title;

    public TitledIdea() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getUIType() {
        // Constant type code, the same for every instance whatever its title.
        return 6;
    }

}
