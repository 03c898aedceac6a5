/*
 * Tracks one city's progress toward a metal-industry victory and produces the title and rows that
 * a win-condition panel displays. update records which of five building types have ever been
 * present and recounts gold bars and pig iron. When all seven goals hold and no winner is set yet,
 * it stores this city's index in the shared game state, then rewrites the title, the status and
 * nine rows. The getters return only what the last update left, so update has to run first.
 * Building goals remain met once reached, but stock goals are checked again on every call.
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
 * Win conditions for building mines and metal works and stocking gold bars and pig iron.
 */
public final class MetalObjective implements WinConditionSource {

    /**
     * Built as the mode label followed by a bracketed count or won/lost text. It stays null until
     * the first update.
     */
    private String title;
    /**
     * Holds INCOMPLETE, COMPLETE or LOST_COLOR from ColorScheme, depending on whether the game is
     * undecided, won by this city, or won by another.
     */
    private int state;
    
    /**
     * These five flags are only ever assigned true here, so losing a mine or works later does not
     * undo its goal.
     */
    private boolean hasGoldMine;
    private boolean hasCoalMine;
    private boolean hasOreMine;
    private boolean hasGoldsmith;
    private boolean hasSteelWorker;
    
    /**
     * Nine rows: 0 is the construction header, 1 to 5 are buildings, 6 is the production header,
     * and 7 and 8 are the two stocks. update addresses them by these fixed indices.
     */
    private ConditionRow[] tasks = {
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
        new ConditionRow(),new ConditionRow(),new ConditionRow(),
    };
    
    @Override
    public final void update(GameState gs,CityState city) {
        // Captured before this call may record a win, so the title shows "[7/7]" for one call
        // before it switches to the won text.
        final int deaths=gs.deaths;
        if(city.buildingCounts[BuildingType.GOLD_MINE.getIndex()]>0) hasGoldMine=true;
        if(city.buildingCounts[BuildingType.COAL_MINE.getIndex()]>0) hasCoalMine=true;
        if(city.buildingCounts[BuildingType.ORE_MINE.getIndex()]>0) hasOreMine=true;
        if(city.buildingCounts[BuildingType.GOLDSMITH.getIndex()]>0) hasGoldsmith=true;
        if(city.buildingCounts[BuildingType.STEEL_WORKER.getIndex()]>0) hasSteelWorker=true;
        // Both stocks are recounted on every call and are not latched like the buildings, so a
        // sale or use that drops one below 5 reduces met again.
        final int gold=GameContext.count(city.goodCounts[Good.GOLDBARS.getIndex()]);
        final int pigIron=GameContext.count(city.goodCounts[Good.PIG_IRON.getIndex()]);
        // Seven goals, matching both the value 7 in the win check and the "/7" in the title.
        int met=0;
        if(hasGoldMine) met++;
        if(hasCoalMine) met++;
        if(hasOreMine) met++;
        if(hasGoldsmith) met++;
        if(hasSteelWorker) met++;
        if(gold>=5) met++;
        if(pigIron>=5) met++;
        boolean fin=false;
        // every goal met: the game is won (GameContext.checkWinner runs this check each cycle)
        if(met==7&&deaths==TickRunner.UNDECIDED) gs.deaths=city.getIndex();
        // Any mode other than mission or tutorial gets the generic game title.
        if(gs.config.mode==GameType.MISSION)
            title=Messages.get("winConditions.title.mission");
        else if(gs.config.mode==GameType.TUTORIAL)
            title=Messages.get("winConditions.title.tutorial");
        else
            title=Messages.get("winConditions.title.game");
        title+=" ";
        if(deaths==TickRunner.UNDECIDED) { //incomplete
            title+="["+met+"/7]";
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

        // The header text is fixed, and its state is only settled after the five building rows are
        // written.
        tasks[0].visible=true;
        tasks[0].highlighted=true;
        tasks[0].text=Messages.get("winConditions.tutorial.construction");
        
        tasks[1].visible=true;
        // A row reads ": 1/1" once the building flag is set and ": 0/1" otherwise.
        tasks[1].text="- "+Messages.get("building.title.gold_mine");
        if(hasGoldMine) {
            tasks[1].text+=": 1/1";
            tasks[1].state=ColorScheme.COMPLETE;
        } else {
            tasks[1].text+=": 0/1";
            tasks[1].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[2].visible=true;
        tasks[2].text="- "+Messages.get("building.title.coal_mine");
        if(hasCoalMine) {
            tasks[2].text+=": 1/1";
            tasks[2].state=ColorScheme.COMPLETE;
        } else {
            tasks[2].text+=": 0/1";
            tasks[2].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[3].visible=true;
        tasks[3].text="- "+Messages.get("building.title.ore_mine");
        if(hasOreMine) {
            tasks[3].text+=": 1/1";
            tasks[3].state=ColorScheme.COMPLETE;
        } else {
            tasks[3].text+=": 0/1";
            tasks[3].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[4].visible=true;
        tasks[4].text="- "+Messages.get("building.title.goldsmith");
        if(hasGoldsmith) {
            tasks[4].text+=": 1/1";
            tasks[4].state=ColorScheme.COMPLETE;
        } else {
            tasks[4].text+=": 0/1";
            tasks[4].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[5].visible=true;
        tasks[5].text="- "+Messages.get("building.title.steel_worker");
        if(hasSteelWorker) {
            tasks[5].text+=": 1/1";
            tasks[5].state=ColorScheme.COMPLETE;
        } else {
            tasks[5].text+=": 0/1";
            tasks[5].state=ColorScheme.INCOMPLETE;
        }
        
        // The construction header is complete only when every building row is complete, so it
        // depends on rows 1 to 5 already being updated this call.
        if(
                tasks[1].state==ColorScheme.COMPLETE&&
                tasks[2].state==ColorScheme.COMPLETE&&
                tasks[3].state==ColorScheme.COMPLETE&&
                tasks[4].state==ColorScheme.COMPLETE&&
                tasks[5].state==ColorScheme.COMPLETE)
            tasks[0].state=ColorScheme.COMPLETE;
        else
            tasks[0].state=ColorScheme.INCOMPLETE;
        
        tasks[6].visible=true;
        tasks[6].highlighted=true;
        tasks[6].text=Messages.get("winConditions.tutorial.production");
        
        tasks[7].visible=true;
        tasks[7].text="- "+Messages.get("goods.title.gold_bars");
        // Amounts of 5 or more display as "5/5". For example, 12 gold bars shows "5/5" and 2 shows
        // "2/5".
        if(gold>=5) {
            tasks[7].text+=": 5/5";
            tasks[7].state=ColorScheme.COMPLETE;
        } else {
            tasks[7].text+=": "+gold+"/5";
            tasks[7].state=ColorScheme.INCOMPLETE;
        }
        
        tasks[8].visible=true;
        tasks[8].text="- "+Messages.get("goods.title.pig_iron");
        if(pigIron>=5) {
            tasks[8].text+=": 5/5";
            tasks[8].state=ColorScheme.COMPLETE;
        } else {
            tasks[8].text+=": "+pigIron+"/5";
            tasks[8].state=ColorScheme.INCOMPLETE;
        }
        
        // The production header is complete only if both stock rows are.
        if(
                tasks[7].state==ColorScheme.COMPLETE&&
                tasks[8].state==ColorScheme.COMPLETE)
            tasks[6].state=ColorScheme.COMPLETE;
        else
            tasks[6].state=ColorScheme.INCOMPLETE;
        
        // Forces all nine rows to the title's state so rows whose stock has lapsed agree with the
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
        // Hands out the array that update mutates in place rather than a copy.
        return tasks;
    }
    
}
