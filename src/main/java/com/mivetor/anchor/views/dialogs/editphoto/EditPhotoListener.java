/*
 * Receives which photo action the user chose: take, pick or remove.
 */
package com.mivetor.anchor.views.dialogs.editphoto;

public interface EditPhotoListener {

  void onTake();

  void onPick();

  void onRemove();
}
