package net.syretra.game.serflings.screens;

/**
 * Identifiers for the pages shown in the menu.
 */
public enum MenuPage {
    /** Main page of the menu. */
    MINIMAP_MAIN,
    /** Page that shows selection of build-able buildings. */
    BUILDING_SELECTION_PAGE_1,
    /** Page that shows selection of build-able buildings. */
    BUILDING_SELECTION_PAGE_2,
    /** Page that shows selection of build-able buildings. */
    BUILDING_SELECTION_PAGE_3,
    /** Page that shows selection of build-able buildings. */
    BUILDING_SELECTION_PAGE_4
    }
