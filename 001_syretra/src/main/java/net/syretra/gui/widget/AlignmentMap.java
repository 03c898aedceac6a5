/*
 * Builds a table indexed by Alignment constant minus 1 whose entries are the case numbers Label
 * switches on; for example RIGHT (2) lands at index 1 and holds 3.
 */
package net.syretra.gui.widget;

// maps Alignment constants to the case numbers used by Label's switches
final class AlignmentMap {

  static final int[] ordinals = new int[Alignment.values().length];

  static {
    // A slot left unset stays 0, which matches no case in Label and takes the default branch.
    try {
      ordinals[Alignment.LEFT - 1] = 1;
    } catch(NoSuchFieldError localNoSuchFieldError) {
    }

    try {
      ordinals[Alignment.MIDDLE - 1] = 2;
    } catch(NoSuchFieldError localNoSuchFieldError1) {
    }

    try {
      ordinals[Alignment.RIGHT - 1] = 3;
    } catch(NoSuchFieldError localNoSuchFieldError2) {
    }

    try {
      ordinals[Alignment.TOP - 1] = 4;
    } catch(NoSuchFieldError localNoSuchFieldError3) {
    }

    try {
      ordinals[Alignment.BOTTOM - 1] = 5;
    } catch(NoSuchFieldError localNoSuchFieldError4) {
    }
  }
}
