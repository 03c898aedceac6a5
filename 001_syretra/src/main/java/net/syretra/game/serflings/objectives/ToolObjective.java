/*
 * Tracks one city's progress toward an armaments-and-tools victory and prepares the title and rows
 * for a win-condition panel. update records whether an armourer and a toolmaker have ever existed.
 * It totals two weapon goods and nine tool goods and, once all four goals hold with no winner yet,
 * writes this city's index into the shared game state. It then rewrites the title, the status and
 * six rows. The getters only return what the last update stored, so update must be called before
 * they are read.
 */
package net.syretra.game.serflings.objectives;

import java.util.Arrays;

import net.syretra.messages.Messages;
import net.syretra.game.serflings.CityState;
import net.syretra.game.serflings.GameContext;
import net.syretra.game.serflings.GameState;
import net.syretra.game.serflings.TickRunner;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.assets.ColorScheme;

/**
 * Win conditions for building an armourer and a toolmaker and stocking weapons and tools.
 */
public final class ToolObjective implements WinConditionSource {

    /**
     * Made of the mode label and a bracketed count or won/lost marker, and null before the first
     * update.
     */
    private String title;
    /**
     * Holds a ColorScheme value that mirrors the outcome: INCOMPLETE, COMPLETE, or LOST_COLOR.
     */
    private int state;
    
    /**
     * Both flags are only ever set to true, so either building counts as built from the first time
     * it is seen.
     */
    private boolean hasArmourer;
    private boolean hasToolmaker;
    
    /**
     * Six rows: 0 is the construction header, 1 and 2 are buildings, 3 is the production header,
     * and 4 and 5 are the weapon and tool totals.
     */
    private ConditionRow[] tasks = {
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
    };
    
    @Override
    public final void update(GameState gs,CityState city) {
        // Read before the win check, so the call that sets the winner still renders "[4/4]" and
        // the won text follows on the next call.
        final int deaths=gs.deaths;
        if(city.buildingCounts[BuildingType.ARMOURER.getIndex()]>0) hasArmourer=true;
        if(city.buildingCounts[BuildingType.TOOLMAKER.getIndex()]>0) hasToolmaker=true;
        // Weapons combine swords and shields, and tools combine nine goods. Each later count call
        // receives the running total so far as its second argument.
        int weapons=GameContext.count(city.goodCounts[Good.SWORD.getIndex()]);
        weapons+=GameContext.count(city.goodCounts[Good.SHIELD.getIndex()],weapons);
        int tools=GameContext.count(city.goodCounts[Good.SHOVEL.getIndex()]);
        tools+=GameContext.count(city.goodCounts[Good.HAMMER.getIndex()],tools);
        tools+=GameContext.count(city.goodCounts[Good.FISHING_ROD.getIndex()],tools);
        tools+=GameContext.count(city.goodCounts[Good.HATCHET.getIndex()],tools);
        tools+=GameContext.count(city.goodCounts[Good.SCYTHE.getIndex()],tools);
        tools+=GameContext.count(city.goodCounts[Good.AXE.getIndex()],tools);
        tools+=GameContext.count(city.goodCounts[Good.SAW.getIndex()],tools);
        tools+=GameContext.count(city.goodCounts[Good.PICK.getIndex()],tools);
        tools+=GameContext.count(city.goodCounts[Good.NIPPERS.getIndex()],tools);
        // Four goals, which matches the value 4 in the win check and the "/4" in the title.
        int met=0;
        if(hasArmourer) met++;
        if(hasToolmaker) met++;
        if(weapons>=10) met++;
        if(tools>=10) met++;
        boolean fin=false;
        // every goal met: the game is won (GameContext.checkWinner runs this check each cycle)
        if(met==4&&deaths==TickRunner.UNDECIDED) gs.deaths=city.getIndex();
        // Any mode other than mission or tutorial uses the generic game title.
        if(gs.config.mode==GameType.MISSION)
            title=Messages.get("winConditions.title.mission");
        else if(gs.config.mode==GameType.TUTORIAL)
            title=Messages.get("winConditions.title.tutorial");
        else
            title=Messages.get("winConditions.title.game");
        title+=" ";
        if(deaths==TickRunner.UNDECIDED) { //incomplete
            title+="["+met+"/4]";
            state=ColorScheme.INCOMPLETE;
        } else if(deaths==city.getIndex()) {
            title+="["+Messages.get("game.won")+"]";
            state=ColorScheme.COMPLETE;
            fin=true;
        } else {
            title+="["+Messages.get("game.lost")+"]";
            state=ColorScheme.LOST_COLOR;
            fin=true;
        }
        
        // The header state is set only after rows 1 and 2 have been updated.
        tasks[0].visible=true;
        tasks[0].highlighted=true;
        tasks[0].text=Messages.get("winConditions.tutorial.construction");
        
        tasks[1].visible=true;
        tasks[1].text="- "+Messages.get("building.title.armourer");
        if(hasArmourer) {
            tasks[1].text+=": 1/1";
            tasks[1].state=ColorScheme.COMPLETE;
        } else {
            tasks[1].text+=": 0/1";
            tasks[1].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[2].visible=true;
        tasks[2].text="- "+Messages.get("building.title.toolmaker");
        if(hasToolmaker) {
            tasks[2].text+=": 1/1";
            tasks[2].state=ColorScheme.COMPLETE;
        } else {
            tasks[2].text+=": 0/1";
            tasks[2].state=ColorScheme.INCOMPLETE;
        }
        
        if(
                tasks[1].state==ColorScheme.COMPLETE&&
                tasks[2].state==ColorScheme.COMPLETE)
            tasks[0].state=ColorScheme.COMPLETE;
        else
            tasks[0].state=ColorScheme.INCOMPLETE;
        
        tasks[3].visible=true;
        tasks[3].highlighted=true;
        tasks[3].text=Messages.get("winConditions.tutorial.production");
        
        tasks[4].visible=true;
        // Both totals use a threshold of 10 and display as "10/10" once reached. For example, 4
        // swords and 3 shields show "7/10".
        tasks[4].text="- "+Messages.get("goods.category.title.weapon");
        if(weapons>=10) {
            tasks[4].text+=": 10/10";
            tasks[4].state=ColorScheme.COMPLETE;
        } else {
            tasks[4].text+=": "+weapons+"/10";
            tasks[4].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[5].visible=true;
        tasks[5].text="- "+Messages.get("goods.category.title.tool");
        if(tools>=10) {
            tasks[5].text+=": 10/10";
            tasks[5].state=ColorScheme.COMPLETE;
        } else {
            tasks[5].text+=": "+tools+"/10";
            tasks[5].state=ColorScheme.INCOMPLETE;
        }
        
        // The production header is complete only when both total rows are.
        if(
                tasks[4].state==ColorScheme.COMPLETE&&
                tasks[5].state==ColorScheme.COMPLETE)
            tasks[3].state=ColorScheme.COMPLETE;
        else
            tasks[3].state=ColorScheme.INCOMPLETE;
        
        // Forces all six rows to the title's state so rows whose stock has lapsed agree with the
        // decided title.
        if(fin) //match objectives to the game's decided state
            Arrays.stream(tasks).forEach(t->t.state=state);
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final int getStatus() {
        return state;
    }
    
    @Override
    public final ConditionRow[] getRows() {
        // Returns the live array that update writes into.
        return tasks;
    }
    
}
