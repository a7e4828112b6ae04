/*
 * Declares one no-argument callback, OnUpdateCards, for implementers to provide.
 */
package com.caldanix.fieldservice.ui.nowcards;

public interface UpdateCardsInterface {
	public void OnUpdateCards();
}
