package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.pelbelix.MIDletBridge;

/**
 * One map: three 24-pixel tile layers, per-cell flags, and event objects read from a stream, plus
 * static music playback shared by all maps.
 */
public class MapData
{
    public static Player musicPlayer;
    static String musicFile;
    static Class soundClass;
    static Player effectPlayer;
    private static Class selfClass;
    public int pixelWidth;
    public int pixelHeight;
    byte[] selfSwitches;
    TiledLayer firstLayer;
    public byte[][] passability;
    private Image firstTileset;
    private MapObject currentObject;
    private ActionHandler currentHandler;
    private ScreenEffects currentActor;
    TiledLayer secondLayer;
    private Image secondTileset;
    public byte[][] occupancy;
    TiledLayer thirdLayer;
    private Image thirdTileset;
    private Vector instructions;
    public Vector entities;
    public Vector firstLayerSprites;
    public Vector secondLayerSprites;
    public Vector thirdLayerSprites;
    private Vector[] firstBranches;
    private Vector[] secondBranches;
    private Vector[] thirdBranches;
    private Vector[] firstOptions;
    private Vector[] secondOptions;
    private Vector[] thirdOptions;
    private Vector equipItems;
    int mapId;
    private String[] tilesetNames;
    public short[][] firstAnimatedTiles;
    public short[][] secondAnimatedTiles;
    public short[][] thirdAnimatedTiles;
    byte spriteLayer;
    public int mapColumns;
    public int mapRows;
    int[] troopIds;
    int[] troopWeights;
    int[] troopFlags;
    int encounterBase;
    int encounterSpread;
    private String bgmName;

    // Reads the map header, then the tile layers and the event records from the shared map stream.
    public MapData(final int mapId) {
        this.entities = new Vector();
        this.firstLayerSprites = new Vector();
        this.secondLayerSprites = new Vector();
        this.thirdLayerSprites = new Vector();
        this.firstBranches = new Vector[10];
        this.secondBranches = new Vector[10];
        this.thirdBranches = new Vector[10];
        this.firstOptions = new Vector[10];
        this.secondOptions = new Vector[10];
        this.thirdOptions = new Vector[10];
        this.equipItems = null;
        // This stream is read to the end and closed by this constructor, so it has to be
        // positioned at this map's header and cannot be reused.
        final DataInputStream input = GameScreen.instance.stream;
        try {
            this.mapId = mapId;
            input.readUTF();
            this.tilesetNames = new String[input.readInt()];
            for (int i = 0; i < this.tilesetNames.length; ++i) {
                this.tilesetNames[i] = input.readUTF();
            }
            // Each row holds 7 shorts, but only 5 are read, so columns 5 and 6 start at zero.
            this.firstAnimatedTiles = new short[input.readShort()][7];
            for (int j = 0; j < this.firstAnimatedTiles.length; ++j) {
                for (int k = 0; k < 5; ++k) {
                    this.firstAnimatedTiles[j][k] = input.readShort();
                }
            }
            this.secondAnimatedTiles = new short[input.readShort()][7];
            for (int l = 0; l < this.secondAnimatedTiles.length; ++l) {
                for (int m = 0; m < 5; ++m) {
                    this.secondAnimatedTiles[l][m] = input.readShort();
                }
            }
            this.thirdAnimatedTiles = new short[input.readShort()][7];
            for (int row = 0; row < this.thirdAnimatedTiles.length; ++row) {
                for (int col = 0; col < 5; ++col) {
                    this.thirdAnimatedTiles[row][col] = input.readShort();
                }
            }
            // Header order must match the map stream exactly: skipped name, tileset names, three
            // animated-tile tables, sprite layer, size, a skipped int, troops, then the background
            // music name.
            this.spriteLayer = input.readByte();
            this.mapColumns = input.readInt();
            this.mapRows = input.readInt();
            input.readInt();
            final int troopCount = input.readInt();
            // The encounter steps are read only when there is at least one troop. Otherwise
            // encounterBase and encounterSpread stay 0 and the troop arrays stay null.
            if (troopCount > 0) {
                this.troopIds = new int[troopCount];
                this.troopWeights = new int[troopCount];
                this.troopFlags = new int[troopCount];
                for (int index = 0; index < troopCount; ++index) {
                    this.troopIds[index] = input.readInt();
                    this.troopWeights[index] = input.readInt();
                    this.troopFlags[index] = input.readInt();
                }
                this.encounterBase = input.readInt();
                this.encounterSpread = input.readInt();
            }
            this.bgmName = input.readUTF();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.loadLayers(input);
        this.loadEntities(input);
        try {
            input.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    public static ActionHandler loadEvents(final int eventId) {
        final Vector[] firstBranches = new Vector[10];
        final Vector[] secondBranches = new Vector[10];
        final Vector[] thirdBranches = new Vector[10];
        final Vector[] firstOptions = new Vector[10];
        final Vector[] secondOptions = new Vector[10];
        final Vector[] thirdOptions = new Vector[10];
        Vector equipItems = null;
        Class cls;
        if (MapData.selfClass == null) {
            cls = classForName("unnamed.MapData");
            MapData.selfClass = cls;
        }
        else {
            cls = MapData.selfClass;
        }
        // The resource is looked up through this class, and the absolute path "/text/ce" + eventId
        // names a separate file per event id.
        final InputStream resourceStream = MIDletBridge.getResourceAsStream(cls, "/text/ce" + eventId);
        final DataInputStream dataInputStream = new DataInputStream(resourceStream);
        ActionHandler actionHandler;
        try {
            // The first byte and short of the file go straight into the handler before any
            // records.
            actionHandler = new ActionHandler(dataInputStream.readByte(), dataInputStream.readShort());
            Vector instructions = null;
            ScreenEffects actor = null;
            // Records form a flat opcode stream. Building opcodes (2 to 49, 105) replace the
            // current actor. 106 and 116 to 121 append that same actor to the handler or to a
            // numbered list, so a list must be filled before the record that takes it. Unlike
            // loadEntities, slots are never released here, so a reused index keeps its old
            // contents until it is recreated.
            while (dataInputStream.available() > 0) {
                switch (dataInputStream.readByte()) {
                    case 2: {
                        final int troopId = dataInputStream.readInt();
                        if (dataInputStream.readBoolean()) {
                            final int slot = dataInputStream.readInt();
                            Vector winActions = null;
                            if (dataInputStream.readBoolean()) {
                                winActions = firstBranches[slot];
                            }
                            Vector loseActions = null;
                            if (dataInputStream.readBoolean()) {
                                loseActions = secondBranches[slot];
                            }
                            Vector escapeActions = null;
                            if (dataInputStream.readBoolean()) {
                                escapeActions = thirdBranches[slot];
                            }
                            actor = new ChoiceList(new int[] { troopId }, winActions, loseActions, escapeActions);
                            continue;
                        }
                        actor = new ChoiceList(new int[] { troopId }, null, null, null);
                        continue;
                    }
                    case 3: {
                        actor = new MessageEntry(equipItems, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 9: {
                        actor = new EventScript(instructions, dataInputStream);
                        continue;
                    }
                    case 11: {
                        actor = new ValueBroadcast(dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 20: {
                        final int slot = dataInputStream.readInt();
                        final int mode = dataInputStream.readInt();
                        final String[] texts = new String[3];
                        final int[] values = new int[3];
                        for (int i = 0; i < 3; ++i) {
                            texts[i] = dataInputStream.readUTF();
                            values[i] = dataInputStream.readInt();
                        }
                        actor = new OptionMenu(mode, firstOptions[slot], secondOptions[slot], thirdOptions[slot], texts, values, dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 38: {
                        final int slot = dataInputStream.readInt();
                        final byte kind = dataInputStream.readByte();
                        switch (kind) {
                            case 0: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                continue;
                            }
                            case 1: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                continue;
                            }
                            case 2: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                continue;
                            }
                            case 3: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                continue;
                            }
                            case 4: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                continue;
                            }
                            case 5: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readInt(), kind);
                                continue;
                            }
                            case 6: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readUTF(), dataInputStream.readUTF(), kind);
                                continue;
                            }
                            case 7: {
                                actor = new ConditionalAction(firstBranches[slot], secondBranches[slot], dataInputStream.readInt(), kind);
                                continue;
                            }
                            default: {
                                // An unknown condition type reads no operands and leaves the
                                // previous actor in place.
                                continue;
                            }
                        }
                    }
                    case 48: {
                        actor = new TileRefresher(dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 49: {
                        actor = new FillTool(dataInputStream);
                        continue;
                    }
                    case 103: {
                        // 103 starts the instruction list that the next script record (9) takes,
                        // and 107 appends to it. A 107 before any 103 throws.
                        instructions = new Vector();
                        continue;
                    }
                    case 105: {
                        final byte effectType = dataInputStream.readByte();
                        switch (effectType) {
                            case 0: {
                                actor = new Trigger(dataInputStream);
                                continue;
                            }
                            case 1: {
                                actor = new MessageBox(dataInputStream);
                                continue;
                            }
                            case 14: {
                                actor = new AnimatedEffect(dataInputStream);
                                continue;
                            }
                            default: {
                                actor = new SceneEffect(dataInputStream, effectType);
                                continue;
                            }
                        }
                    }
                    case 106: {
                        actionHandler.subActions.addElement(actor);
                        continue;
                    }
                    case 107: {
                        instructions.addElement(new Instruction(dataInputStream));
                        continue;
                    }
                    case 108: {
                        // 108 starts the equipment list handed to later message records (3), and
                        // 122 and 123 append to it.
                        equipItems = new Vector();
                        continue;
                    }
                    case 110: {
                        // Slot indexes run 0 to 9. An index outside that range, or adding to a
                        // slot that was never created, throws. That ends the parse and the method
                        // returns null.
                        firstOptions[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 111: {
                        secondOptions[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 112: {
                        thirdOptions[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 113: {
                        firstBranches[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 114: {
                        secondBranches[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 115: {
                        thirdBranches[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 116: {
                        firstOptions[dataInputStream.readInt()].addElement(actor);
                        continue;
                    }
                    case 117: {
                        secondOptions[dataInputStream.readInt()].addElement(actor);
                        continue;
                    }
                    case 118: {
                        thirdOptions[dataInputStream.readInt()].addElement(actor);
                        continue;
                    }
                    case 119: {
                        firstBranches[dataInputStream.readInt()].addElement(actor);
                        continue;
                    }
                    case 120: {
                        secondBranches[dataInputStream.readInt()].addElement(actor);
                        continue;
                    }
                    case 121: {
                        thirdBranches[dataInputStream.readInt()].addElement(actor);
                        continue;
                    }
                    case 122: {
                        equipItems.addElement(RPGMIDlet.instance.inventory.getItemOrEquipment(dataInputStream.readInt()));
                        continue;
                    }
                    case 123: {
                        equipItems.addElement(RPGMIDlet.instance.inventory.getItemOrEquipment(dataInputStream.readInt()));
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any read or build error discards the whole handler, so callers get either a complete
            // handler or null.
            actionHandler = null;
            try {
                dataInputStream.close();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        return actionHandler;
    }
    
    /**
     * Turns the checked ClassNotFoundException into an Error, so the lazy class lookups need no
     * try block.
     */
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    // Fills a layer row by row; stops quietly once the stream runs out.
    private static void readCells(final int columns, final int rows, final DataInputStream dataInputStream, final TiledLayer tiledLayer) {
        // The cell index runs column inside row, matching the stream order. Cells left unread stay
        // 0, which TiledLayer draws as empty. Once the stream fails, later calls stop at their
        // first read.
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                try {
                    tiledLayer.setCell(j, i, dataInputStream.readShort());
                }
                catch (Exception ex) {
                    return;
                }
            }
        }
    }
    
    private void loadLayers(final DataInputStream dataInputStream) {
        try {
            // Needs at least three image names, one tileset per layer. Fewer throw, and the error
            // is printed with the layers left unbuilt.
            this.firstTileset = GameScreen.instance.getImage("/images/" + this.tilesetNames[0]);
            this.secondTileset = GameScreen.instance.getImage("/images/" + this.tilesetNames[1]);
            this.thirdTileset = GameScreen.instance.getImage("/images/" + this.tilesetNames[2]);
            this.firstLayer = new TiledLayer(this.mapColumns, this.mapRows, this.firstTileset, 24, 24);
            this.secondLayer = new TiledLayer(this.mapColumns, this.mapRows, this.secondTileset, 24, 24);
            this.thirdLayer = new TiledLayer(this.mapColumns, this.mapRows, this.thirdTileset, 24, 24);
            // Tiles are 24 pixels square, so 20 columns give a map 480 pixels wide.
            this.pixelWidth = this.mapColumns * 24;
            this.pixelHeight = this.mapRows * 24;
            this.occupancy = new byte[this.mapRows][this.mapColumns];
            this.passability = new byte[this.mapRows][this.mapColumns];
            // Animated tiles get indexes in table order, starting at -1 and going down, so cell
            // values in the stream refer to this order.
            for (int i = 0; i < this.firstAnimatedTiles.length; ++i) {
                this.firstLayer.createAnimatedTile(this.firstAnimatedTiles[i][0]);
            }
            for (int j = 0; j < this.secondAnimatedTiles.length; ++j) {
                this.secondLayer.createAnimatedTile(this.secondAnimatedTiles[j][0]);
            }
            for (int k = 0; k < this.thirdAnimatedTiles.length; ++k) {
                this.thirdLayer.createAnimatedTile(this.thirdAnimatedTiles[k][0]);
            }
            // The body is one flag byte per cell, then one short per cell for each of the three
            // layers, all row by row. occupancy is allocated here but not filled.
            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapColumns; ++col) {
                    this.passability[row][col] = dataInputStream.readByte();
                }
            }
            readCells(this.mapColumns, this.mapRows, dataInputStream, this.firstLayer);
            readCells(this.mapColumns, this.mapRows, dataInputStream, this.secondLayer);
            readCells(this.mapColumns, this.mapRows, dataInputStream, this.thirdLayer);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("地圖的圖有問題");
        }
    }
    
    public static void playSound(final String directory, final String fileName, final int loopCount) {
        if (MapData.musicPlayer == null) {
            if (fileName != null && !fileName.equals("")) {
                String contentType = null;
                // The extension is everything after the first dot. "town.mid" gives "mid", but
                // "a.b.mid" gives "b.mid", which matches nothing. An unmatched extension leaves
                // the content type null, and the player is created without one.
                final String extension = fileName.substring(fileName.indexOf(".") + 1, fileName.length());
                if (extension.toLowerCase().equals("mid")) {
                    contentType = "audio/midi";
                }
                else if (extension.toLowerCase().equals("wav")) {
                    contentType = "audio/x-wav";
                }
                else if (extension.toLowerCase().equals("mp3")) {
                    contentType = "audio/mpeg";
                }
                // Recorded before the enabled check, so it holds the name even when audio is off
                // and no player is made.
                MapData.musicFile = fileName;
                try {
                    if (OptionsScreen.soundOn) {
                        Class cls;
                        if (MapData.soundClass == null) {
                            cls = classForName("unnamed.GameScreen");
                            MapData.soundClass = cls;
                        }
                        else {
                            cls = MapData.soundClass;
                        }
                        MapData.musicPlayer = Manager.createPlayer(MIDletBridge.getResourceAsStream(cls, directory + fileName), contentType);
                        // setLoopCount must come before start, since MMAPI rejects it on a started
                        // player. A count of -1 loops forever, as playBgm uses.
                        MapData.musicPlayer.realize();
                        MapData.musicPlayer.setLoopCount(loopCount);
                        MapData.musicPlayer.prefetch();
                        MapData.musicPlayer.start();
                        ((VolumeControl)MapData.musicPlayer.getControl("VolumeControl")).setLevel(OptionsScreen.getVolume());
                    }
                }
                catch (IOException ex) {
                    System.out.println("取得音樂檔案資源有誤");
                }
                catch (MediaException ex2) {
                    System.out.println("音樂播放有問題");
                }
                catch (Exception ex3) {
                    System.out.println("音樂方法有問題");
                }
            }
        }
        else {
            // An existing player is only restarted: directory and fileName are ignored here. To
            // switch tracks, call stopMusic first. pauseMusic keeps the player, so this call resumes it.
            try {
                if (OptionsScreen.soundOn) {
                    MapData.musicPlayer.start();
                }
            }
            catch (MediaException ex4) {
                ex4.printStackTrace();
            }
        }
    }
    
    static void sortByY(final Vector vector) {
        boolean swapped = true;
        for (int i = 0; i < vector.size() - 1 && swapped; ++i) {
            swapped = false;
            // Bubble sort by ascending Y that stops after the first pass with no swap. It swaps
            // only on a strictly smaller Y, so sprites with equal Y keep their relative order.
            // Every element must be a CharacterSprite, or the cast throws ClassCastException.
            for (int j = 0; j < vector.size() - i - 1; ++j) {
                final Layer layer = (CharacterSprite)vector.elementAt(j);
                final Layer layer2 = (CharacterSprite)vector.elementAt(j + 1);
                if (layer2.getY() < layer.getY()) {
                    vector.setElementAt(layer, j + 1);
                    vector.setElementAt(layer2, j);
                    swapped = true;
                }
            }
        }
    }
    
    /**
     * Clears the current file name first, even when nothing is playing.
     */
    public static void stopMusic(final boolean fade, final int fadeSteps) {
        MapData.musicFile = "";
        if (MapData.musicPlayer != null) {
            try {
                if (fade) {
                    final VolumeControl volumeControl = (VolumeControl)MapData.musicPlayer.getControl("VolumeControl");
                    int level = volumeControl.getLevel();
                    // The fade takes fadeSteps steps, each lowering the level by level / fadeSteps
                    // and then sleeping one second, so it blocks the caller for about fadeSteps
                    // seconds. For example, level 80 with fadeSteps = 4 goes 60, 40, 20, 0. With
                    // level 50 and fadeSteps = 4 the step is 12, so it ends at 2 because the
                    // remainder is dropped. With fade true, fadeSteps must be positive: zero throws
                    // ArithmeticException, which this method does not catch.
                    for (int decrement = level / fadeSteps, i = 0; i < fadeSteps; ++i) {
                        level -= decrement;
                        volumeControl.setLevel(level);
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (Exception ex) {}
                    }
                }
                MapData.musicPlayer.stop();
                MapData.musicPlayer.close();
            }
            catch (MediaException ex2) {
                ex2.printStackTrace();
            }
            // Cleared even when stop or close failed, so the next playSound always builds a new
            // player.
            MapData.musicPlayer = null;
        }
    }
    
    public static void pauseMusic() {
        if (MapData.musicPlayer != null) {
            try {
                MapData.musicPlayer.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private void loadEntities(final DataInputStream dataInputStream) {
        try {
            // Reads event records until the stream is exhausted. The first exception stops
            // parsing, and objects and handlers already added stay in place.
            while (dataInputStream.available() > 0) {
                switch (dataInputStream.readByte()) {
                    case 2: {
                        final int troopId = dataInputStream.readInt();
                        if (dataInputStream.readBoolean()) {
                            final int slot = dataInputStream.readInt();
                            // The three flags choose which of the prepared branch lists the choice
                            // gets. A slot never created with 113 to 115 passes null.
                            final Vector winActions = dataInputStream.readBoolean() ? this.firstBranches[slot] : null;
                            final Vector loseActions = dataInputStream.readBoolean() ? this.secondBranches[slot] : null;
                            final Vector escapeActions = dataInputStream.readBoolean() ? this.thirdBranches[slot] : null;
                            this.currentActor = new ChoiceList(new int[] { troopId }, winActions, loseActions, escapeActions);
                            // Releasing the slots lets a later record reuse the same index. It
                            // then needs a fresh 113 or 114 record before anything is added to it.
                            // The third branch slot is left holding its list.
                            this.firstBranches[slot] = null;
                            this.secondBranches[slot] = null;
                            continue;
                        }
                        this.currentActor = new ChoiceList(new int[] { troopId }, null, null, null);
                        continue;
                    }
                    case 3: {
                        this.currentActor = new MessageEntry(this.equipItems, dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 9: {
                        this.currentActor = new EventScript(this.instructions, dataInputStream);
                        continue;
                    }
                    case 11: {
                        this.currentActor = new ValueBroadcast(dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 20: {
                        final int slot = dataInputStream.readInt();
                        final int mode = dataInputStream.readInt();
                        final String[] texts = new String[3];
                        final int[] values = new int[3];
                        for (int i = 0; i < 3; ++i) {
                            texts[i] = dataInputStream.readUTF();
                            values[i] = dataInputStream.readInt();
                        }
                        this.currentActor = new OptionMenu(mode, this.firstOptions[slot], this.secondOptions[slot], this.thirdOptions[slot], texts, values, dataInputStream.readInt(), dataInputStream.readInt());
                        // After an option menu takes its three lists, all three slots are released
                        // for reuse by later records.
                        this.firstOptions[slot] = null;
                        this.secondOptions[slot] = null;
                        this.thirdOptions[slot] = null;
                        continue;
                    }
                    case 38: {
                        final int slot = dataInputStream.readInt();
                        final byte kind = dataInputStream.readByte();
                        switch (kind) {
                            case 0: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                break;
                            }
                            case 1: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                break;
                            }
                            case 2: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                break;
                            }
                            case 3: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                break;
                            }
                            case 4: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readInt(), dataInputStream.readInt(), kind);
                                break;
                            }
                            case 5: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readInt(), kind);
                                break;
                            }
                            case 6: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readUTF(), dataInputStream.readUTF(), kind);
                                break;
                            }
                            case 7: {
                                this.currentActor = new ConditionalAction(this.firstBranches[slot], this.secondBranches[slot], dataInputStream.readInt(), kind);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Slots are released even for an unknown condition byte, which keeps the
                        // previous actor.
                        this.firstBranches[slot] = null;
                        this.secondBranches[slot] = null;
                        continue;
                    }
                    case 48: {
                        this.currentActor = new TileRefresher(dataInputStream.readInt(), dataInputStream.readInt());
                        continue;
                    }
                    case 49: {
                        this.currentActor = new FillTool(dataInputStream);
                        continue;
                    }
                    case 100: {
                        // 100 starts a map object, 102 starts a handler for it, 104 attaches that
                        // handler, and 101 adds the object to entities. These must come in that
                        // order: each one uses the current object or handler left by the record
                        // before it.
                        this.currentObject = new MapObject(this);
                        continue;
                    }
                    case 101: {
                        this.entities.addElement(this.currentObject);
                        continue;
                    }
                    case 102: {
                        switch (dataInputStream.readByte()) {
                            case 0: {
                                // Type 0 makes a handler without instructions, and type 1 gives it
                                // the instruction list most recently started by 103.
                                this.currentHandler = new ActionHandler(this.currentObject, null);
                                continue;
                            }
                            case 1: {
                                this.currentHandler = new ActionHandler(this.currentObject, this.instructions);
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 103: {
                        this.instructions = new Vector();
                        continue;
                    }
                    case 104: {
                        this.currentObject.actions.addElement(this.currentHandler);
                        continue;
                    }
                    case 105: {
                        final byte effectType = dataInputStream.readByte();
                        switch (effectType) {
                            case 0: {
                                this.currentActor = new Trigger(dataInputStream);
                                continue;
                            }
                            case 1: {
                                this.currentActor = new MessageBox(dataInputStream);
                                continue;
                            }
                            case 14: {
                                this.currentActor = new AnimatedEffect(dataInputStream);
                                continue;
                            }
                            default: {
                                this.currentActor = new SceneEffect(dataInputStream, effectType);
                                continue;
                            }
                        }
                    }
                    case 106: {
                        this.currentHandler.subActions.addElement(this.currentActor);
                        continue;
                    }
                    case 107: {
                        this.instructions.addElement(new Instruction(dataInputStream));
                        continue;
                    }
                    case 108: {
                        this.equipItems = new Vector();
                        continue;
                    }
                    case 110: {
                        this.firstOptions[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 111: {
                        this.secondOptions[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 112: {
                        this.thirdOptions[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 113: {
                        this.firstBranches[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 114: {
                        this.secondBranches[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 115: {
                        this.thirdBranches[dataInputStream.readInt()] = new Vector();
                        continue;
                    }
                    case 116: {
                        this.firstOptions[dataInputStream.readInt()].addElement(this.currentActor);
                        continue;
                    }
                    case 117: {
                        this.secondOptions[dataInputStream.readInt()].addElement(this.currentActor);
                        continue;
                    }
                    case 118: {
                        this.thirdOptions[dataInputStream.readInt()].addElement(this.currentActor);
                        continue;
                    }
                    case 119: {
                        this.firstBranches[dataInputStream.readInt()].addElement(this.currentActor);
                        continue;
                    }
                    case 120: {
                        this.secondBranches[dataInputStream.readInt()].addElement(this.currentActor);
                        continue;
                    }
                    case 121: {
                        this.thirdBranches[dataInputStream.readInt()].addElement(this.currentActor);
                        continue;
                    }
                    case 122: {
                        this.equipItems.addElement(RPGMIDlet.instance.inventory.getItemOrEquipment(dataInputStream.readInt()));
                        continue;
                    }
                    case 123: {
                        this.equipItems.addElement(RPGMIDlet.instance.inventory.getItemOrEquipment(dataInputStream.readInt()));
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void playBgm() {
        playSound("/sound/", this.bgmName, -1);
    }
    
    /**
     * Only spawn tiles 1 to 3 are recorded. Any other value leaves the sprite unlisted.
     */
    final void registerSprite(final CharacterSprite characterSprite) {
        switch (characterSprite.spawnTile) {
            case 1: {
                this.firstLayerSprites.addElement(characterSprite);
                break;
            }
            case 2: {
                this.secondLayerSprites.addElement(characterSprite);
                break;
            }
            case 3: {
                this.thirdLayerSprites.addElement(characterSprite);
                break;
            }
            default: {
                break;
            }
        }
    }
}
