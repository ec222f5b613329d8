package unnamed;

import current.Hero;
import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveManager {
   private String initStoreName = "initrms";
   private String mainStoreName = "myRPG";
   private String upStoreName = "uprms";
   private boolean hasPlayerData = false;
   private Graphics graphics;
   private GameCanvas canvas;
   private Image saveBarImage;
   private Image saveBarOkImage;
   private Sprite progressSprite;
   private int barX;
   private int barY;

   SaveManager() {
   }

   SaveManager(GameCanvas canvas, Graphics graphics) {
      this.graphics = graphics;
      this.canvas = canvas;

      try {
         this.saveBarImage = Image.createImage("/images/system/info_savebar.png");
         this.saveBarOkImage = Image.createImage("/images/system/info_savebar_ok.png");
         Image barImage = Image.createImage("/images/system/info_bar_orange.png");
         // The bar image is three equal frames laid side by side.
         this.progressSprite = new Sprite(barImage, barImage.getWidth() / 3, barImage.getHeight());
      } catch (IOException e) {
      }

      // Centres the save bar. For example, designWidth 240 and a 200 px image give barX 20.
      this.barX = (TitleScreen.designWidth - this.saveBarImage.getWidth()) / 2;
      this.barY = (TitleScreen.designHeight - this.saveBarImage.getHeight()) / 2;
   }

   /**
    * Returns null when the name is over 32 characters, the MIDP limit for store names, or when
    * opening fails. The store is created if missing, and other suites may read it but not write
    * it.
    */
   private static RecordStore openStore(String name) {
      RecordStore store = null;
      if (name.length() <= 32) {
         try {
            store = RecordStore.openRecordStore(name, true, 1, false);
         } catch (RecordStoreFullException e) {
         } catch (RecordStoreNotFoundException e) {
         } catch (RecordStoreException e) {
         }
      }

      return store;
   }

   /**
    * Paints one column per pixel of width: frame 0 for the left cap, frame 2 for the right cap,
    * and frame 1 between them. A width of 1 paints only the left cap.
    */
   private void drawProgressBar(int width, int x, int y) {
      for(int i = 0; i < width; ++i) {
         if (i == 0) {
            this.progressSprite.setFrame(0);
         } else if (i == width - 1) {
            this.progressSprite.setFrame(2);
         } else {
            this.progressSprite.setFrame(1);
         }

         this.progressSprite.setPosition(x + 7 + i, y + 15);
         this.progressSprite.paint(this.graphics);
      }

      this.canvas.flushGraphics();
   }

   /**
    * Each slot reopens and closes the store, so open counts stay balanced per record. An occupied
    * slot holds 1 boolean and 29 ints, which is 117 bytes before the skill id strings.
    */
   private void saveSlots(String storeName) {
      Vector heroes = RPGMIDlet.instance.heroRoster.heroes;

      try {
         // records 1 to 6 hold one hero slot each
         for(int slot = 1; slot < 1 + 6; ++slot) {
            RecordStore store = openStore(storeName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Hero hero;
            // Roster entries past the sixth are never saved. Missing entries are written as empty
            // slots.
            if (slot - 1 < heroes.size()) {
               hero = (Hero)heroes.elementAt(slot - 1);
            } else {
               hero = null;
            }

            if (hero != null) {
               // After the loop this field holds the state of the last slot only.
               this.hasPlayerData = true;
               // Negative values are written as 0, and every stored int is at least 0 except the
               // equip ids.
               int id = hero.id;
               if (id < 0) {
                  id = 0;
               }

               int level = hero.getLevel();
               if (level < 0) {
                  level = 0;
               }

               int maxHp = hero.getBaseMaxHp();
               if (maxHp < 0) {
                  maxHp = 0;
               }

               int hp = hero.getHp();
               if (hp < 0) {
                  hp = 0;
               }

               int maxMp = hero.getBaseMaxMp();
               if (maxMp < 0) {
                  maxMp = 0;
               }

               int mp = hero.getMp();
               if (mp < 0) {
                  mp = 0;
               }

               int strength = hero.getBaseStrength();
               if (strength < 0) {
                  strength = 0;
               }

               int vitality = hero.getBaseVitality();
               if (vitality < 0) {
                  vitality = 0;
               }

               int agility = hero.getBaseAgility();
               if (agility < 0) {
                  agility = 0;
               }

               int intelligence = hero.getIntelligence();
               if (intelligence < 0) {
                  intelligence = 0;
               }

               int attack = hero.getBaseAttack();
               if (attack < 0) {
                  attack = 0;
               }

               int defense = hero.getBaseDefense();
               if (defense < 0) {
                  defense = 0;
               }

               int exp = hero.getExp();
               if (exp < 0) {
                  exp = 0;
               }

               int nextExp = hero.getNextExp();
               if (nextExp < 0) {
                  nextExp = 0;
               }

               int attackSkillId = hero.getAttackSkillId();
               if (attackSkillId < 0) {
                  attackSkillId = 0;
               }

               int hit = hero.getBaseHit();
               if (hit < 0) {
                  hit = 0;
               }

               int evasion = hero.getBaseEvasion();
               if (evasion < 0) {
                  evasion = 0;
               }

               int magicAttack = hero.getBaseMagicAttack();
               if (magicAttack < 0) {
                  magicAttack = 0;
               }

               int magicDefense = hero.getBaseMagicDefense();
               if (magicDefense < 0) {
                  magicDefense = 0;
               }

               int critical = hero.getBaseCritical();
               if (critical < 0) {
                  critical = 0;
               }

               int maxLevel = hero.getMaxLevel();
               if (maxLevel < 0) {
                  maxLevel = 0;
               }

               out.writeBoolean(this.hasPlayerData);
               out.writeInt(id);
               out.writeInt(level);
               out.writeInt(maxHp);
               out.writeInt(hp);
               out.writeInt(maxMp);
               out.writeInt(mp);
               out.writeInt(strength);
               out.writeInt(vitality);
               out.writeInt(agility);
               out.writeInt(intelligence);
               out.writeInt(attack);
               out.writeInt(defense);
               out.writeInt(exp);
               out.writeInt(nextExp);
               out.writeInt(attackSkillId);
               out.writeInt(hit);
               out.writeInt(evasion);
               out.writeInt(magicAttack);
               out.writeInt(magicDefense);
               out.writeInt(critical);
               out.writeInt(maxLevel);
               boolean inParty = hero.isInParty();
               if (inParty) {
                  out.writeInt(1);
               } else {
                  out.writeInt(0);
               }

               // The equip count is always 5, so getEquipIds must hold at least five entries.
               out.writeInt(5);
               int[] equipIds = hero.getEquipIds();

               for(int i = 0; i < 5; ++i) {
                  out.writeInt(equipIds[i]);
               }

               int skillCount = hero.getSkillIds().size();
               out.writeInt(skillCount);

               for(int i = 0; i < skillCount; ++i) {
                  out.writeUTF((String)hero.getSkillIds().elementAt(i));
               }

               out.flush();
            } else {
               this.hasPlayerData = false;
               out.writeBoolean(this.hasPlayerData);
               out.flush();
            }

            this.writeRecord(store, bytes.toByteArray(), slot);
            out.close();
            bytes.close();
            closeStore(store);
            System.gc();
         }
      } catch (Exception e) {
      }

   }

   private void writeFlagRecord(RecordStore store, int recordId, boolean flag) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeBoolean(flag);
         this.writeRecord(store, bytes.toByteArray(), recordId);
         out.close();
         bytes.close();
      } catch (IOException e) {
      }

   }

   /**
    * addRecord takes the store's next free id and ignores recordId, so callers must write ids in
    * rising order with no gaps, starting at 1 in a fresh store.
    */
   private static void writeRecord(RecordStore store, byte[] data, int recordId) {
      try {
         if (recordId > store.getNumRecords()) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(recordId, data, 0, data.length);
         }
      } catch (RecordStoreNotOpenException e) {
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreException e) {
      } catch (Exception e) {
      }

   }

   /**
    * Each occupied slot is compared against the live hero with the stored id, in write order. Any
    * exception, including a missing store, gives false.
    */
   private boolean verifySlots() {
      RecordStore store = this.openMainStore();
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         for(int slot = 1; slot < 1 + 6; ++slot) {
            byte[] record = store.getRecord(slot);
            bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            if (in.readBoolean()) {
               int id = in.readInt();
               Hero hero = RPGMIDlet.instance.heroRoster.findHero(id);
               if (hero.getLevel() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseMaxHp() != in.readInt()) {
                  return false;
               }

               if (hero.getHp() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseMaxMp() != in.readInt()) {
                  return false;
               }

               if (hero.getMp() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseStrength() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseVitality() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseAgility() != in.readInt()) {
                  return false;
               }

               if (hero.getIntelligence() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseAttack() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseDefense() != in.readInt()) {
                  return false;
               }

               if (hero.getExp() != in.readInt()) {
                  return false;
               }

               if (hero.getNextExp() != in.readInt()) {
                  return false;
               }

               if (hero.getAttackSkillId() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseHit() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseEvasion() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseMagicAttack() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseMagicDefense() != in.readInt()) {
                  return false;
               }

               if (hero.getBaseCritical() != in.readInt()) {
                  return false;
               }

               if (hero.getMaxLevel() != in.readInt()) {
                  return false;
               }

               boolean inParty = hero.isInParty();
               if (inParty) {
                  if (in.readInt() != 1) {
                     return false;
                  }
               } else if (in.readInt() != 0) {
                  return false;
               }

               // The stored count, not the hero's array length, decides how many ids are compared.
               int equipCount = in.readInt();
               int[] equipIds = hero.getEquipIds();

               for(int i = 0; i < equipCount; ++i) {
                  if (equipIds[i] != in.readInt()) {
                     return false;
                  }
               }

               int skillCount = in.readInt();
               Vector skillIds = hero.getSkillIds();

               for(int i = 0; i < skillCount; ++i) {
                  if (!((String)skillIds.elementAt(i)).equals(in.readUTF())) {
                     return false;
                  }
               }
            }

            in.close();
            bytes.close();
         }

         closeStore(store);
         return true;
      } catch (Exception e) {
         if (in != null) {
            try {
               in.close();
            } catch (IOException closeError) {
               return false;
            }
         }

         if (bytes != null) {
            try {
               bytes.close();
            } catch (IOException closeError) {
               return false;
            }
         }

         closeStore(store);
         return false;
      }
   }

   /**
    * listRecordStores returns null when the suite owns no stores.
    */
   private static boolean storeExists(String name) {
      String[] names = RecordStore.listRecordStores();
      if (names != null) {
         for(int i = 0; i < names.length; ++i) {
            if (names[i].equals(name)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Any read failure yields false, which the validity checks treat the same as a stored false.
    */
   private static boolean readFlagRecord(RecordStore store, int recordId) {
      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(recordId));
         DataInputStream in = new DataInputStream(bytes);
         return in.readBoolean();
      } catch (RecordStoreNotOpenException e) {
      } catch (InvalidRecordIDException e) {
      } catch (RecordStoreException e) {
      } catch (IOException e) {
      }

      return false;
   }

   /**
    * Record 7 holds gold clamped to 0, then a count and id,count pairs for itemEntries, then a
    * count and pairs for equipmentEntries. Each entry needs at least two elements.
    */
   private void saveGlobalState(String storeName) {
      RecordStore store = openStore(storeName);

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         int gold = RPGMIDlet.instance.inventory.gold;
         if (gold < 0) {
            gold = 0;
         }

         out.writeInt(gold);
         int itemCount = RPGMIDlet.instance.inventory.itemEntries.size();
         out.writeInt(itemCount);

         for(int i = 0; i < itemCount; ++i) {
            int[] entry = (int[])RPGMIDlet.instance.inventory.itemEntries.elementAt(i);
            out.writeInt(entry[0]);
            out.writeInt(entry[1]);
         }

         int equipmentCount = RPGMIDlet.instance.inventory.equipmentEntries.size();
         out.writeInt(equipmentCount);

         for(int i = 0; i < equipmentCount; ++i) {
            int[] entry = (int[])RPGMIDlet.instance.inventory.equipmentEntries.elementAt(i);
            out.writeInt(entry[0]);
            out.writeInt(entry[1]);
         }

         this.writeRecord(store, bytes.toByteArray(), 7);
         out.close();
         bytes.close();
      } catch (Exception e) {
      }

      closeStore(store);
   }

   /**
    * Null-safe, and close errors are swallowed. MIDP keeps a store open until it has been closed
    * as often as it was opened, so every openStore needs a matching call here.
    */
   public static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreNotOpenException e) {
         } catch (RecordStoreException e) {
         }
      }

   }

   /**
    * Only opens an existing store and never creates one. Returns null when it is absent or fails
    * to open.
    */
   final RecordStore openInitStore() {
      RecordStore store = null;

      try {
         if (storeExists(this.initStoreName)) {
            store = RecordStore.openRecordStore(this.initStoreName, false);
         }
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      return store;
   }

   /**
    * Main store layout: records 1-6 are hero slots, 7 is global state, 8 is stateData, 9 is flags,
    * 10 is counters, 11 onward are item tables, and frameLimit + 8 is the flag record. Any
    * exception silently abandons the rest of the save.
    */
   final void saveGame(GameData data, byte[] stateData, boolean flagValue, boolean showProgress) {
      try {
         this.saveSlots(this.mainStoreName);
         this.saveGlobalState(this.mainStoreName);
         RecordStore store = openStore(this.mainStoreName);
         if (showProgress) {
            this.graphics.drawImage(this.saveBarImage, this.barX, this.barY, 0);
            this.canvas.flushGraphics();
         }

         try {
            if (store != null) {
               if (showProgress) {
                  // Steps 1 to 3 give 100, 200 and 300 divided by frameLimit pixels. With
                  // frameLimit 20 that is 5, 10 and 15 px.
                  this.drawProgressBar(100 / GameData.frameLimit, this.barX, this.barY);
               }

               this.writeRecord(store, stateData, 8);
               byte[] flagBytes = new byte[data.flags.length];
               if (showProgress) {
                  this.drawProgressBar(200 / GameData.frameLimit, this.barX, this.barY);
               }

               // flags are stored inverted, one byte each
               for(int i = 0; i < data.flags.length; ++i) {
                  if (data.flags[i]) {
                     flagBytes[i] = 0;
                  } else {
                     flagBytes[i] = 1;
                  }
               }

               this.writeRecord(store, flagBytes, 9);
               byte[] counterBytes = new byte[data.counters.length * 4];
               if (showProgress) {
                  this.drawProgressBar(300 / GameData.frameLimit, this.barX, this.barY);
               }

               // counters are stored as big-endian ints
               for(int i = 0; i < data.counters.length; ++i) {
                  // For example, 258 becomes the bytes 00 00 01 02.
                  counterBytes[i * 4 + 0] = (byte)(data.counters[i] >> 24 & 255);
                  counterBytes[i * 4 + 1] = (byte)(data.counters[i] >> 16 & 255);
                  counterBytes[i * 4 + 2] = (byte)(data.counters[i] >> 8 & 255);
                  counterBytes[i * 4 + 3] = (byte)(data.counters[i] & 255);
               }

               this.writeRecord(store, counterBytes, 10);
               closeStore(store);
               System.gc();
               RecordStore itemStore = openStore(this.mainStoreName);
               int written = 0;

               for(int i = 0; i < data.itemIds.length; ++i) {
                  // the store is reopened every ten items
                  if (i % 10 == 0) {
                     closeStore(itemStore);
                     System.gc();
                     itemStore = openStore(this.mainStoreName);
                  }

                  byte[] table = data.tableFor(data.itemIds[i]);
                  if (showProgress) {
                     // Width grows with the item index and stops at 100 px. With frameLimit 20,
                     // item 0 gives 4 * 100 / 20 = 20 px and item 16 onward gives 100 px.
                     this.drawProgressBar(Math.min(i + 4, GameData.frameLimit) * 100 / GameData.frameLimit, this.barX, this.barY);
                  }

                  if (table != null) {
                     // Uses written, not i, so skipped null tables leave no gap in the ids that
                     // writeRecord's append rule needs.
                     this.writeRecord(itemStore, table, written + 11);
                     ++written;
                  }
               }

               closeStore(itemStore);
               System.gc();
            }

            // Keeps the bar on screen briefly. Only sleep can throw InterruptedException here.
            Thread.sleep(500L);
         } catch (InterruptedException e) {
         }

         // The flag record is written after every other record. isMainStoreValid requires at least
         // frameLimit + 8 records.
         RecordStore flagStore = openStore(this.mainStoreName);
         this.writeFlagRecord(flagStore, GameData.frameLimit + 7 + 1, flagValue);
         closeStore(flagStore);
      } catch (Exception e) {
      }

      // Read-back verification runs only when the progress bar is shown. On a match the ok image
      // is drawn and the method blocks until FIRE is pressed and released.
      if (showProgress && this.verifySlots()) {
         this.graphics.drawImage(this.saveBarOkImage, this.barX, this.barY, 0);
         this.canvas.flushGraphics();
         TitleScreen.waitForKey(this.canvas, GameCanvas.FIRE_PRESSED);
         TitleScreen.waitKeysReleased(this.canvas);
      }

   }

   /**
    * The party list is cleared before any slot is read. An exception ends the load silently and
    * keeps whatever was already applied.
    */
   final void loadGame(RecordStore store) {
      try {
         RPGMIDlet.instance.heroRoster.partyHeroes.removeAllElements();

         for(int slot = 1; slot < 7; ++slot) {
            byte[] record = store.getRecord(slot);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            Hero hero;
            if (slot - 1 < RPGMIDlet.instance.heroRoster.heroes.size()) {
               hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(slot - 1);
            } else {
               hero = null;
            }

            // A fresh vector replaces the hero's skill ids rather than adding to them.
            Vector skillIds = new Vector();
            if (in.readBoolean()) {
               hero.id = in.readInt();
               hero.setLevel(in.readInt());
               hero.setMaxHp(in.readInt());
               hero.setHp(in.readInt());
               hero.setMaxMp(in.readInt());
               hero.setMp(in.readInt());
               hero.setStrength(in.readInt());
               hero.setVitality(in.readInt());
               hero.setAgility(in.readInt());
               hero.setIntelligence(in.readInt());
               hero.setAttack(in.readInt());
               hero.setDefense(in.readInt());
               hero.setExp(in.readInt());
               hero.setNextExp(in.readInt());
               hero.setAttackSkillId(in.readInt());
               hero.setHit(in.readInt());
               hero.setEvasion(in.readInt());
               hero.setMagicAttack(in.readInt());
               hero.setMagicDefense(in.readInt());
               hero.setCritical(in.readInt());
               hero.setMaxLevel(in.readInt());
               if (in.readInt() == 1) {
                  hero.setInParty(true);
               } else {
                  hero.setInParty(false);
               }

               int equipCount = in.readInt();

               for(int i = 0; i < equipCount; ++i) {
                  hero.equip(i, in.readInt());
               }

               int skillCount = in.readInt();

               for(int i = 0; i < skillCount; ++i) {
                  skillIds.addElement(in.readUTF());
               }

               hero.setSkillIds(skillIds);
            }

            in.close();
            bytes.close();
         }

         // The global state is read only after all six slots and the roster refresh.
         RPGMIDlet.instance.heroRoster.refreshParty();
         byte[] record = store.getRecord(7);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         RPGMIDlet.instance.inventory.gold = in.readInt();
         Vector itemEntries = new Vector();
         int itemCount = in.readInt();

         for(int i = 0; i < itemCount; ++i) {
            // Array initialisers evaluate left to right, so the first int read is element 0.
            itemEntries.addElement(new int[]{in.readInt(), in.readInt()});
         }

         RPGMIDlet.instance.inventory.itemEntries = itemEntries;
         Vector equipmentEntries = new Vector();
         int equipmentCount = in.readInt();

         for(int i = 0; i < equipmentCount; ++i) {
            equipmentEntries.addElement(new int[]{in.readInt(), in.readInt()});
         }

         RPGMIDlet.instance.inventory.equipmentEntries = equipmentEntries;
         in.close();
         bytes.close();
         closeStore(store);
      } catch (Exception e) {
         closeStore(store);
      }

   }

   /**
    * Copies records 1-7 into the init store and writes the flag as record 8. The source is closed
    * before the target is opened.
    */
   final boolean backupStore(RecordStore source, boolean flagValue) {
      Vector records = new Vector();

      try {
         for(int i = 1; i <= 7; ++i) {
            records.addElement(source.getRecord(i));
         }

         source.closeRecordStore();
         RecordStore target = openStore(this.initStoreName);

         for(int i = 1; i <= 7; ++i) {
            this.writeRecord(target, (byte[])records.elementAt(i - 1), i);
         }

         this.writeFlagRecord(target, 8, flagValue);
         target.closeRecordStore();
         return true;
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
         closeStore(source);
      }

      return false;
   }

   /**
    * Valid needs at least 8 records. With checkFlag, record 8 must also read false.
    */
   final boolean isInitStoreValid(boolean checkFlag) {
      boolean valid = false;
      RecordStore store = this.openInitStore();
      if (store != null) {
         try {
            if (store.getNumRecords() >= 8) {
               if (checkFlag) {
                  if (!readFlagRecord(store, 8)) {
                     valid = true;
                  }
               } else {
                  valid = true;
               }
            }
         } catch (RecordStoreNotOpenException e) {
         }

         closeStore(store);
      }

      return valid;
   }

   /**
    * Opening with create and then closing at once makes sure the store exists before saveSlots and
    * saveGlobalState reopen it by name.
    */
   final boolean restoreUpStore(boolean flagValue, boolean showProgress) {
      RecordStore store = openStore(this.upStoreName);
      if (showProgress) {
         this.graphics.drawImage(this.saveBarImage, this.barX, this.barY, 0);
         this.canvas.flushGraphics();
      }

      if (store != null) {
         try {
            closeStore(store);
            this.saveSlots(this.upStoreName);
            if (showProgress) {
               // The bar widths are fixed at 70 and 100 px here, not derived from frameLimit.
               this.drawProgressBar(70, this.barX, this.barY);
            }

            this.saveGlobalState(this.upStoreName);
            if (showProgress) {
               this.drawProgressBar(100, this.barX, this.barY);
            }

            RecordStore flagStore = openStore(this.upStoreName);
            this.writeFlagRecord(flagStore, 8, flagValue);
            closeStore(flagStore);
         } catch (Exception e) {
         }
      }

      return false;
   }

   final RecordStore openMainStore() {
      RecordStore store = null;

      try {
         if (storeExists(this.mainStoreName)) {
            store = RecordStore.openRecordStore(this.mainStoreName, false);
         }
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      return store;
   }

   /**
    * The record count must reach the flag record id of frameLimit + 8. With checkFlag, that record
    * must also read false.
    */
   final boolean isMainStoreValid(boolean checkFlag) {
      boolean valid = false;
      RecordStore store = this.openMainStore();
      if (store != null) {
         try {
            if (store.getNumRecords() >= GameData.frameLimit + 7 + 1) {
               if (checkFlag) {
                  if (!readFlagRecord(store, GameData.frameLimit + 7 + 1)) {
                     valid = true;
                  }
               } else {
                  valid = true;
               }
            }
         } catch (RecordStoreNotOpenException e) {
         }

         closeStore(store);
      }

      return valid;
   }

   final RecordStore openUpStore() {
      RecordStore store = null;

      try {
         if (storeExists(this.upStoreName)) {
            store = RecordStore.openRecordStore(this.upStoreName, false);
         }
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      return store;
   }

   /**
    * Same rule as isInitStoreValid, but any exception counts as invalid.
    */
   final boolean isUpStoreValid(boolean checkFlag) {
      RecordStore store = this.openUpStore();
      boolean valid = false;
      if (store != null) {
         try {
            if (store.getNumRecords() >= 8) {
               if (checkFlag) {
                  if (!readFlagRecord(store, 8)) {
                     valid = true;
                  }
               } else {
                  valid = true;
               }
            }
         } catch (Exception e) {
         }

         closeStore(store);
      }

      return valid;
   }
}
