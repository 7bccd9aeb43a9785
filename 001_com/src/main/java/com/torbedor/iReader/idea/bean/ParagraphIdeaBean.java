/*
 * Serializable bag of public fields tying a note id to a book, chapter, version, paragraph and
 * offset, along with the floor, chapter name and note type.
 */
package com.torbedor.iReader.idea.bean;

import com.android.internal.util.Predicate;

import java.io.Serializable;

public class ParagraphIdeaBean implements Serializable{
	
	public double paragraphId;
	
	public int bookId;
	
	public long notesId;
	
	public int versionId;
	
	public int paragraphOffset;
	
	public int chapterId;
	
	public int floor;
	
	public String chapterName;
	
	public int noteType;

	public ParagraphIdeaBean() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
}
