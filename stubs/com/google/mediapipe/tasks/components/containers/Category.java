// Stand-in for MediaPipe Tasks' Category (not served here): one classification label with its score.
package com.google.mediapipe.tasks.components.containers;

public final class Category {
    private final float score;
    /**
     * The index is kept only for toString here; MediaPipe's Category also returns it through
     * index().
     */
    private final int index;
    private final String categoryName;
    private final String displayName;

    private Category(float score, int index, String categoryName, String displayName) {
        this.score = score;
        this.index = index;
        this.categoryName = categoryName;
        this.displayName = displayName;
    }

    /** Not called by the app (the stand-in classifier finds no categories); lets tests build categories. */
    public static Category create(float score, int index, String categoryName, String displayName) {
        return new Category(score, index, categoryName, displayName);
    }

    public float score() {
        return score;
    }

    public String categoryName() {
        return categoryName;
    }

    public String displayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "Category{index=" + index + ", score=" + score + ", categoryName=" + categoryName
                + ", displayName=" + displayName + "}";
    }
}
