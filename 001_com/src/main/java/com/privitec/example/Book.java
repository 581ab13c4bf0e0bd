package com.privitec.example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The POJO of the examples; the schema builder makes its server class from the annotations.
 */
@Entity
public class Book {
	/**
	 * The title is the primary key; openByPrimaryKey and em.find look books up by it.
	 */
	@Id public String title;
	public String author;
	public Integer pages;

	public Book() {
	}

	public Book(String title, String author, int pages) {
		this.title = title;
		this.author = author;
		this.pages = pages;
	}

	public String toString() {
		return title + " by " + author + ", " + pages + " pages";
	}
}
