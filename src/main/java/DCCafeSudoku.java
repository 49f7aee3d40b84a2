/*
 * Runs the game's screens as a numbered state machine driven by the platform: tick advances the
 * current state, paint draws it and onKeyEvent routes input to it. setState only queues a state,
 * and leaveState switches to it at the start of the next tick, running that state's entry steps
 * first. States 20 to 43 are online steps: tick builds a ServiceClient, startService queues its
 * requests, connectService runs it on a worker thread, and onServiceDone reads the reply and picks
 * the next state, with 44 showing errors. Progress and account fields are kept in the "data"
 * record by saveProgress and loadProgress, and audio and level choices in the "set" record. Each
 * pair must read fields in the same order the other writes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCCafeSudoku extends AppMidlet {
  /**
   * Queued next state, or -1 when none is queued. paint and onKeyEvent do nothing while a change
   * is queued, and tick applies it first through leaveState.
   */
  private static int pendingState = -1;
  private static int gameState;
  /**
   * Holds two menus: index 0 is the level list built at boot step 8 and index 1 is the sound menu
   * from buildSoundMenu. currentIndex selects the one shown in state 5.
   */
  private static Dialog[] dialogs;
  /**
   * Menu index waiting for applyScreen, which copies it into currentIndex and resets that menu. It
   * only does so in state 5 or while pendingMode is set.
   */
  private static int currentIndexPending;
  private static int currentIndex;
  private static boolean loaded;
  private static Image splashImage;
  public static Image logoImage;
  private static Image buttonImage;
  private static boolean imagesLoaded = false;
  /**
   * Milliseconds spent on the splash screens. updateSplash moves on once it reaches 5000, and a
   * key press sets it to 5000 at once.
   */
  private static int idleTicks;
  private static Thread worker;
  private static ServiceClient service;
  /**
   * Parallel to savedPasswords: entry i of each belongs to the same account. registerName appends
   * to both, and loadProgress hands them to config as choices and extraLabels.
   */
  private static String[] savedNames;
  private static String[] savedPasswords;
  public static int gameMode;
  public static boolean pendingLogin;
  private static Painter painter;
  public static Config config;
  /**
   * Step counter for states that work over several ticks. Boot uses 0 to 9, loading uses 10 and
   * up, saving states start at 40 and jump to 100, and finishLevel uses 50 and 100 to 106.
   */
  private static int subState;
  private static boolean profileLoaded;
  public static boolean started;
  public static Sprite scoreBar;
  public static Sprite barFrame;
  public static Sprite barFill;
  public static Sprite barHighlight;
  public static Sprite cellSprite;
  public static Sprite barCap;
  private static int dialogId;
  private static Dialog errorDialog;
  private static Dialog saveDialog;
  private static Dialog confirmDialog;
  private static Dialog winDialog;
  private static Dialog statsDialog;
  private static Dialog rewardDialog;
  private static Dialog promptDialog;
  private static Dialog helpDialog;
  private static Dialog extraDialog;
  private static boolean helpAccepted = false;
  private static boolean extraAccepted = false;
  private static int helpReturnState;
  private static int extraReturnState;
  private static boolean viaExtraDialog = false;
  public static PlayerProgress progress;
  public static Stage session;
  private static boolean restartFlag;
  private static boolean profileMode;
  public static int selectedSlot;
  private static boolean tutorialDone;
  public static boolean keyPressed;
  public static boolean finished;
  public static boolean drawnOnce;
  public static boolean soundOn = false;
  private static Sprite progressBar;
  private static Sprite progressSprite;
  private static String statusLabel;
  private static int pendingHints;
  private static int pendingTime;
  private static Hashtable responseTable;
  private static int scrollOffset;
  private static int titleY;
  private static int textY;
  private static String token;
  private static int cafeId;
  private static String passcode;
  private static int accountType;
  public static boolean groupDirty;
  /**
   * Counts sync attempts sent as "ucnt" in sendStats. It returns to 1 after a login and on a
   * restart, and rises after each sync, whether or not it succeeds.
   */
  private static int useCount;
  private static boolean inEndMode;
  /**
   * Rows from Device.getLevelNames: column 0 is the label shown in the level menu, and column 1 is
   * passed to Device.setLevel when that row is highlighted.
   */
  private static String[][] levelData;
  private static int lastLevelIndex;
  private static boolean levelChanged;
  public static Sprite[] iconSprites;
  private static int warnCount;
  private static boolean errorPending;
  public static boolean retryPending;
  private static int totalTime;
  private static boolean firstRun = true;
  private static Hashtable tableMap;
  private static Hashtable tableNames;
  private static boolean needLogin;
  public static String hotLinkUrl;
  public static String hotLinkLabel;
  public static String hotCode;
  public static boolean hotChanged;
  public static boolean hasHotLink;
  private static boolean nameChanged;
  private static boolean resultPending;
  private static boolean bonusPending;
  public static boolean smsEnabled;
  public static boolean hintsEnabled;
  public static boolean dailyOn;
  public static boolean online;
  private static TrialController trial;
  /**
   * Maps a reward id Integer to a Vector of [title String, icon index Integer]. The icon index
   * picks an entry of iconSprites in buildReward, so it has to stay within 0 to 4.
   */
  public static Hashtable pendingRewards;
  public static String pendingName;
  private static boolean reloadPending;
  private static int frameAccum;
  public static int pendingDelta;
  public static boolean repaintNeeded;
  /**
   * Milliseconds during which further event-3 input is dropped. onKeyEvent sets it to 300, and
   * tick counts it down by the capped ticks.
   */
  public static int pressCooldown;
  /**
   * scoreCounter, maxScore, moveCounter and maxMoves are filled by recordProgress when a round
   * ends. The counters tick down while state 16 shows them, and paintScores turns them into bar
   * widths.
   */
  private static int scoreCounter;
  private static int maxScore;
  private static int moveCounter;
  private static int maxMoves;
  private static boolean timeActive;
  /**
   * pendingCode is the text id named in the reward dialog, and pendingAction is the reward id to
   * look up in pendingRewards. An action of -1 means no reward is waiting.
   */
  private static int pendingCode;
  private static int pendingAction = -1;
  private static int popupHeight;
  private static String[] menuLines1;
  private static String[] menuLines2;
  private static int dialogY;
  public static int pendingMode = -1;
  private static boolean sessionFlag = false;
  private static boolean deleteRequested;
  public static boolean sawDialog;
  private static boolean profileDirty;
  public static int rewardCount;
  private static boolean newProfile;
  private static boolean showPromoLink = true;
  private static boolean recentRewardShown;
  /**
   * Where state 56 goes when the trial controller finishes: nextScreen is the state to enter,
   * nextParam the menu index used when it is 5, and nextMessage the config screen used when it is
   * 3.
   */
  private static int nextScreen = -1;
  private static int nextParam = -1;
  private static int nextMessage = 106;
  private static boolean switchPending;
  /**
   * Image ids in this table are read by loadLogo, which takes entry 2 for logoImage.
   */
  public static int[] iconCodes = {-1, 65543, 65544, 65545, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  public static int barWidth;
  public static boolean scrollNeeded;
  public static boolean sessionReady;
  /** Set false once ServiceClient has sent a request. */
  public static boolean networkIdle = true;
  /** Set by ServiceClient on a second network failure. */
  public static boolean fatalError;
  /** 0 before any reply, 1 after a first failure, 2 after a success. */
  public static int networkStatus;
  /** When set, a merged profile takes the server label. */
  public static boolean copyLabels;
  /** When set, fromTable reconciles the time bonus with the stored one. */
  public static boolean penaltyEnabled;
  /** Set by Config when a round ends with correct answers. */
  public static boolean bonusEarned;

  public final Dialog newDialog() {
    return new Dialog();
  }

  /**
   * Input first checks for an exit request. Then it drops input while a state change is queued or
   * during loading and saving screens, and finally dispatches on gameState. Each state reads the
   * select and back flags worked out here, or forwards the raw key to the dialog it shows.
   */
  public final void onKeyEvent(int keyCode, int event) {
    // A release-type event (3) of key 5, or one in the sound menu on a pointer device, asks to
    // exit. It only has that effect after the start event, and only on boot, loading or splash
    // screens or either start menu.
    if (event == 3 && (keyCode == 5 || started && currentIndex == 1 && Device.supportsPointer())) {
      if (started
          && (gameState == 0 || gameState == 4
              || gameState == 1 || currentIndex == 0 || currentIndex == 1))
        exitRequested = true;
    }
    if (pendingState != -1) return;
    if (gameState == 0 || gameState == 10 || gameState == 4
        || gameState == 58 || gameState == 6 || gameState == 7
        || gameState == 8) return;
    int smKey = Device.mapKey(keyCode);
    // Select comes either from event 0 with mapped key 53, or from event 3 when getKeyState
    // reports 0. Back comes only from event 3 with state 2.
    boolean selectKey = (event == 0 && smKey == 53);
    boolean backKey = false;
    if (event == 3) {
      // Throttles event-3 input: once one is accepted, the next ones are ignored until tick has
      // counted 300 ms off pressCooldown.
      if (pressCooldown > 0) return;
      pressCooldown = 300;
    }
    if (event == 3) {
      try {
        int kk = Device.getKeyState(keyCode);
        // Exceptions from getKeyState drop the whole event, so no state sees a half-read key.
        selectKey |= kk == 0;
        backKey = kk == 2;
      } catch (Exception e) {
        return;
      }
    }

    System.out.println("smGameState:" + gameState);

    switch (gameState) {
    case 1:
    case 2:
      // Event 0 on a splash sets idleTicks to its 5000 ms limit, so the updateSplash call right
      // after moves on without waiting.
      if (event == 0) idleTicks = 5000;
      updateSplash();
      break;

    case 3:
      if (config != null) config.handleKey(event, keyCode);
      break;

    case 5:
    case 19:
      dialogs[currentIndex].handleKey(keyCode, event);
      // In the level menu, remember that the highlighted level moved so updateStartMenus applies
      // it on the next tick.
      if (currentIndex == 0)
        if (lastLevelIndex != dialogs[currentIndex].selected)
        {
          levelChanged = true;
        }
      break;

    case 9:
      if (painter != null) painter.onKey(event, keyCode);
      break;

    case 11:
      SmsSender.pointerPressed(keyCode, event);
      break;

    case 12:
      Rewards.pointerPressed(keyCode, event);
      break;

    case 13:
      sawDialog = false;
      if (selectKey) {
        // Picks the config screen shown after the reload. 16 when progress is locked, otherwise 11
        // plus the slot kind of the previous index. Loading state 4 hands it to config.nextScreen
        // at its last step.
        if (!progress.isUnlocked()) {
          dialogId = 16;
        } else dialogId = 11 + progress.getSlotKind(progress.getPreviousIndex());
        reloadPending = true;
        // With needLogin set, the save dialog in state 57 comes first. Its select goes on to state
        // 4 because reloadPending is true.
        if (!needLogin) setState(4);
        else setState(57);
        break;
      }
      if (backKey) {
        // A signed-in player with no current index goes to the result dialog in state 15 instead
        // of leaving. sawDialog was cleared at the top of this case, so the check passes here.
        if (!session.isGuest() && progress.getCurrentIndex() == -1) {
          if (!sawDialog) setState(15);
          break;
        }
        if (!needLogin) setState(10);
        else {
          reloadPending = false;
          setState(57);
        }
      } else {
        errorDialog.handleKey(keyCode, event);
      }
      break;

    case 14:
      if (selectKey) {
        startOnline();
        break;
      }
      if (backKey) {
        setState(10);
      } else {
        confirmDialog.handleKey(keyCode, event);
      }
      break;

    case 15:
      sawDialog = true;
      if (selectKey) {
        setState(10);
        break;
      } else {
        winDialog.handleKey(keyCode, event);
      }
      break;

    case 16:
      if (selectKey) {
        // Select during the hint countdown skips it. The remaining hints come off both counters at
        // once, so with 7 left and moveCounter at 20, moveCounter drops straight to 13. A second
        // select then shows the reward or runs checkRewards.
        if (pendingHints != 0) {
          moveCounter -= pendingHints;
          scoreCounter -= pendingHints;
          pendingHints = 0;
          Device.resetFrame();
          Device.showCommand(1, 0);
        } else {
          if (pendingAction != -1) {
            Vector desc = (Vector) pendingRewards.get(new Integer(pendingAction));
            int iconIdx = ((Integer) desc.elementAt(1)).intValue();
            buildReward(pendingCode, iconIdx);
            pendingAction = -1;
          } else {
            checkRewards();
          }
        }
      }
      break;

    case 17:
      if (selectKey) {
        if (errorPending) {
          errorPending = false;
          switchPending = true;
          setState(3);
        } else {
          checkRewards();
        }
      } else {
        rewardDialog.handleKey(keyCode, event);
      }
      break;

    case 18:
      if (selectKey) {
        nameChanged = true;
        reloadPending = true;
        setState(4);
      } else if (backKey) {
        setState(10);
      } else {
        promptDialog.handleKey(keyCode, event);
      }
      break;

    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 42:
    case 43:
      if (backKey) keyPressed = true;
      break;

    case 44:
      if (selectKey) {
        // Return code 3 wipes the account: restartFlag makes loading step 11 clear every record
        // and account field.
        if (service.retCode == 3) {
          restartFlag = true;
          setState(4);
          pendingLogin = false;
          session = null;
          nameChanged = false;
          resultPending = false;
        } else {
          // After an error dialog, where to go depends on which request failed; for some codes the
          // login flag is cleared and the menu shows the message code given by config.nextScreen.
          switch (service.requestIndex) {
          case 1:
            if (service.retCode == 100
                || service.retCode == 101
                || service.retCode == 102) {
              setState(3);
              pendingLogin = false;
              config.nextScreen = 83;
            } else {
              if (gameMode == 1) dialogId = 74;
              setState(4);
            }
            break;

          case 0:
            if (service.retCode == 200) {
              pendingLogin = false;
              loadRewardList();
              setState(26);
            } else {
              if (gameMode == 1) dialogId = 100;
              setState(4);
            }
            break;

          case 15:
            pendingLogin = false;
            setState(3);
            config.nextScreen = 96;
            break;

          case 13:
            clearTables(true);
            setState(3);
            config.nextScreen = 1001;
            if (service.retCode > 0) {
              pendingLogin = false;
            }
            break;

          case 14:
            clearTables(false);
            setState(3);
            config.nextScreen = 91;
            if (service.retCode > 0
                && service.getResponse().containsKey("errors")) {
              pendingLogin = false;
            }
            break;

          case 10:
            if (service.retCode == 1204
                || service.retCode == 1205) {
              pendingLogin = false;
              setState(3);
              config.nextScreen = 89;
            } else {
              setState(4);
            }
            break;

          case 9:
            if (service.retCode == 1200
                || service.retCode == 1201
                || service.retCode == 1202
                || service.retCode == 1213
                || service.retCode == 1214) {
              pendingLogin = false;
              setState(3);
              config.nextScreen = 66;
            } else {
              setState(4);
            }
            break;

          case 18:
          case 19:
            break;

          default:
            session = null;
            nameChanged = false;
            resultPending = false;
            if (gameMode == 1) dialogId = 100;
            setState(4);
            break;
          }
        }
        // Dropping the client means the next online state gets a new ServiceClient from tick
        // through startService.
        service = null;
      } else {
        service.moveCursor(keyCode, event);
      }
      break;

    case 56:
      trial.pointerPressed(keyCode, event);
      break;

    case 57:
      if (selectKey) {
        needLogin = false;
        if (reloadPending) setState(4);
        else setState(10);
        break;
      }
      saveDialog.handleKey(keyCode, event);
      break;

    case 61:
      extraDialog.handleKey(keyCode, event);
      break;

    case 59:
    case 60:
      helpDialog.handleKey(keyCode, event);
      break;
    }
    // Cleared after each handled key. leaveState reads it when entering states 2 and 19 to decide
    // whether to play the tone.
    repaintNeeded = false;
  }

  /**
   * Builds a fresh reward dialog each time: its title is text 301 and its body is text 302 with
   * the reason text put in. iconIdx selects one of the five iconSprites, and state 17 shows the
   * dialog.
   */
  private static void buildReward(int reason, int iconIdx) {
    rewardDialog = new Dialog();
    rewardDialog.setLayout(1, 2, 3);
    rewardDialog.addTitle(Device.getText(301), null, 1);
    String msgTemplate = Device.getText(302);
    String args[] = new String[1];
    args[0] = Device.getText(reason);
    String msg = Device.format(msgTemplate, args);
    rewardDialog.setSprite(0, 1, null, iconSprites[iconIdx], 0);
    rewardDialog.setItem(1, 1, msg, null, 0);
    rewardDialog.setPosition(Config.screenWidth, Config.contentHeight);
    rewardDialog.setAlign(1, 0);
    setState(17);
  }

  /**
   * Handles lifecycle events by number. Event 2 marks the game started and loads the button image.
   * Event 0 sends a key-1 event, drops out of the rewards screen or pauses play into config state
   * 3, and resets input. Event 1 closes all dialogs, and event 5 opens the trial screen.
   */
  public final void onEvent(int event) {
    if (event == 2) {
      started = true;
      buttonImage = Device.getImage(0x1000F);
      try {
        // Blocks the calling thread for one second after the start event.
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        ;
      }
    }
    if (event == 0) {
      onKeyEvent(0, 1);
      if (trial != null) trial.enterMode(6);
      drawnOnce = false;
      // Leaving the rewards screen clears the config target and sets pendingMode, so applyScreen
      // may switch the menu, and switchPending stops state 3 from playing its cue.
      if (gameState == 12) {
        config.nextScreen = -1;
        pendingMode = gameState;
        switchPending = true;
        setState(3);
      } else if (gameState == 9) {
        painter.handlePause(true);
        // Phase 5 means the game was paused mid-play, so config is paused too. pendingMode 5 makes
        // leaveState reopen the painter at its default page on the way back.
        if (painter.phase == 5) {
          setState(3);
          config.pauseGame();
          switchPending = true;
          pendingMode = 5;
        }
      }
      Device.releaseInput();
      Device.resumeInput();
      repaintNeeded = true;
      if (service == null) {
        if (gameState == 3 || gameState == 12) {
          config.pauseGame();
          return;
        }
      }
    } else if (event == 1) {
      if (trial != null) trial.enterMode(7);
      Dialog.closeAll();
    } else if (event == 5) {
      setState(56);
      return;
    }
  }

  /**
   * Reads a key from the last service reply. It returns null when the key is absent, and
   * responseTable must already be set.
   */
  private static Object getValue(String s) {
    if (responseTable.containsKey(s)) {
      return responseTable.get(s);
    } else {
      return null;
    }
  }

  /**
   * Ends an online step. Unless back was pressed meanwhile (keyPressed), it saves progress, clears
   * the login flag and drops the reply and leaderboard tables. It always reloads through state 4.
   */
  private static void finishStep() {
    if (!keyPressed) {
      saveProgress();
      pendingLogin = false;
      responseTable = null;
      clearTables(true);
    }
    setState(4);
  }

  /**
   * Applies a profile reply. It replaces session with a new Stage for the returned name and
   * registers names not seen before. It copies base time, level and hint count from "pr", and
   * marks pendingExit when the level went up. After the first run, it also merges the "ava" list
   * of profiles.
   */
  private static void handleResponse(Hashtable response) {
    if (response != null) {
      cafeId = ((Integer) response.get("cafeid")).intValue();
      String code = (String) response.get("passcode");
      String name = (String) response.get("name");

      // Read before session is replaced, so the new level can be compared with the old one.
      int prevLevel = session.level;

      // A different name is stored with its passcode through registerName. nameChanged then makes
      // the next load enable allowPause.
      if (!name.equals(progress.getStageName())) {
        registerName(name, code);
        session = new Stage(name, 0);
        nameChanged = true;
      } else {
        session = new Stage(name, 0);
      }
      progress.stage = session;
      session.clear();

      session.playerLabel = code;

      Hashtable pr = (Hashtable) response.get("pr");
      session.baseTime = ((Integer) pr.get("sc")).intValue();
      session.level = ((Integer) pr.get("le")).intValue();
      session.hintCount = ((Integer) pr.get("nt")).intValue();

      if (session.level > prevLevel) {
        session.pendingExit = true;
      } else {
        session.pendingExit = false;
      }

      progress.stage = session;

      if (!firstRun) {
        Vector vector = (Vector) response.get("ava");
        if (vector != null) {
          // Counts only profiles that are not the player's own, so remote entries are numbered 1,
          // 2, 3 in list order with no gaps.
          int index = 1;
          for (int i = 0; i < vector.size(); i++) {
            Hashtable inner = (Hashtable) vector.elementAt(i);
            String nm = (String) inner.get("name");
            Hashtable ht = (Hashtable) inner.get("props");

            // The player's own entry is matched without regard to case. With newProfile set, its
            // props and inventory are merged into progress once. With groupDirty set instead, only
            // the group label "gr" is copied.
            if (nm.toUpperCase().equals(progress.profileName.toUpperCase())) {
              Vector vec = (Vector) inner.get("inv");
              if (newProfile) {
                PlayerProgress lk = new PlayerProgress(progress.profileName,
                    progress.generation, false);
                lk.fromTable(ht, vec, false);
                lk.stage = session;
                progress.mergeFrom(lk);
                newProfile = false;
              } else if (groupDirty) {
                progress.label = (String) ht.get("gr");
                groupDirty = false;
              }

            } else {
              Vector vec = (Vector) inner.get("inv");
              session.addRemote(index, nm, ht, vec);
              index++;
            }
          }
        }
      }
    }
  }

  /**
   * Only config state 3 is handled. config.update turns the input into an action number, and each
   * action picks the next state. Afterwards, 30 stored moves give reward 20203 through the save
   * state 8, or a pending SMS retry goes to state 8 too. Other states return false.
   */
  public static boolean handleMenuChoice(int choice) {
    boolean handled = true;

    switch (gameState) {
    case 3:
      int action = config.update(choice);
      switch (action) {
      case 1:
        // Action 1 starts play with a new painter. If the trial controller takes over, state 56
        // later goes to 9 when a game is already built (finished) and to 10 when it still needs
        // building.
        painter = Painter.create();
        pendingHints = 0;
        if (trial.enterMode(3)) {
          setState(56);
          if (finished) {
            Device.releaseInput();
            nextScreen = 9;
            nextMessage = 106;
          } else {
            nextScreen = 10;
            nextMessage = 106;
          }
        } else if (finished) {
          Device.releaseInput();
          setState(9);
        } else {
          setState(10);
        }
        break;

      case 2:
        setState(11);
        break;

      case 3:
        setState(12);
        break;

      case 4:
        restartFlag = true;
        config.reset();
        totalTime = 0;
        setState(4);
        break;

      case 5:
        // First runs and pending logins go through state 40, which fetches the profile before the
        // sync in state 20. Progress is saved either way.
        if (firstRun || pendingLogin) setState(40);
        else setState(20);
        saveProgress();
        break;

      case 6:
        saveProgress();
        // An empty token means there is no account yet. State 24 creates one, and 30 fetches the
        // profile of the existing one.
        if (token.length() == 0) {
          firstRun = false;
          Config.showBonus = false;
          setState(24);
        } else {
          firstRun = false;
          setState(30);
        }
        break;

      case 7:
        firstRun = false;
        setState(28);
        break;

      case 8:
        saveProgress();
        if (pendingLogin) {
          setState(40);
        } else {
          firstRun = false;
          setState(34);
        }
        break;

      case 9:
        saveProgress();
        if (pendingLogin) setState(40);
        else {
          firstRun = false;
          setState(35);
        }
        break;

      case 10:
        saveProgress();
        if (pendingLogin) setState(40);
        else {
          firstRun = false;
          setState(32);
        }
        break;

      case 11:
        setState(29);
        break;

      case 12:
        if (pendingLogin) setState(40);
        else {
          // Leaderboard groups are fetched once in state 36 and kept in tableMap, so later visits
          // show them without a request.
          if (tableMap == null) setState(36);
          else {
            config.setTables(tableMap, tableNames);
            setState(3);
            config.nextScreen = 91;
          }
        }
        break;

      case 13:
        if (pendingLogin) {
          setState(40);
        } else {
          String label = (String) tableNames.get(config.inputs[0]);
          Hashtable profile = (Hashtable) tableMap.get(label);
          // Entries made in state 36 hold three keys (nm, tl, gid), and parseTables adds "td".
          // More than three keys means the rows are already loaded and state 37 is skipped.
          if (profile.size() > 3) {
            config.setTable(tableMap, label);
            setState(3);
            config.nextScreen = 92;
          } else
            setState(37);
        }
        break;

      case 14:
        setState(38);
        break;

      case 15:
        clearTables(false);
        break;

      case 16:
        setState(39);
        break;

      case 17:
        setState(9);
        deleteRequested = true;
        break;

      case 18:
        setState(26);
        break;

      case 19:
        inEndMode = true;
        finished = false;
        if (painter != null) {
          loadLogo();
          painter.clearAll();
        }
        firstRun = true;
        showPromoLink = true;
        hasHotLink = false;
        hotChanged = false;
        clearTables(true);
        statusLabel = Device.getText(118);
        switchPending = true;
        setState(4);
        break;

      case 20:
        setState(6);
        break;

      case 21:
        setState(7);
        break;

      case 22:
        setState(40);
        break;

      case 23:
        clearTables(false);
        subState = 0;
        drawnOnce = false;
        setState(58);
        break;

      // These actions hand control to trial mode 4. State 56 then returns to config screen 74.
      case 26:
      case 27:
      case 30:
      case 31:
        Device.releaseInput();
        nextScreen = 3;
        nextMessage = 74;
        trial.enterMode(4);
        setState(56);
        break;
      }
      // Every 30 moves grants a reward
      if (progress.moves >= 30) {
        // The move count restarts at zero each time a reward is given, so 30 moves earn one reward
        // and the next needs 30 more.
        progress.moves = 0;
        progress.incrementCount(20203);
        config.buildRecordsPanel();
        errorPending = true;
        pendingAction = 20203;
        pendingCode = 403;
        setState(8);
      } else if (progress.moves < 30 && retryPending) {
        errorPending = true;
        setState(8);
      }
      break;

    default:
      handled = false;
      break;
    }

    return handled;
  }

  /**
   * Runs one frame. It pauses audio when SMS is on outside active play, applies any queued state
   * and menu index, and then runs the current state's step. States 20 to 43 fall through to the
   * online client, and the rest, chiefly config state 3, go to handleMenuChoice.
   */
  public final void tick(int ticks) {
    if (smsEnabled && gameState != 9
        && (painter == null || painter.phase != 4)) AppMidlet.pauseAudio();
    boolean handled = true;
    if (pendingState != -1) leaveState();
    applyScreen();
    pendingDelta = ticks;
    // Outside play, loading and config screens below 1000, nothing runs until frameAccum reaches
    // 30. A single step is also capped at 125 ticks, so a long stall doesn't jump timers.
    if (gameState != 9 && gameState != 4 && gameState != 10 && (gameState != 3 || config.currentScreen >= 1000)) {
      frameAccum += ticks;
      if (frameAccum < 30) return;
      if (ticks > 125) ticks = 125;
    }
    if (pressCooldown > 0) pressCooldown -= ticks;
    switch (gameState) {
    case 1:
    case 2:
      updateSplash();
      break;

    case 0:
      // Boot does one step per tick and only after paint has drawn once. Each step is followed by
      // subState++, so steps 0 to 9 run in order before loading starts.
      if (drawnOnce) {
        if (subState == 0) {
          token = "";
          passcode = "";
          useCount = 1;

          String s1 = getAppProperty("DChoc-Use-Cafe-Offline");
          boolean useOffline = false;
          // Offline mode is chosen only when this property is the exact string "true". Property 13
          // missing or equal to "nolink" also forces offline mode 1 with an empty base URL.
          if (s1 != null && !s1.equals(""))
            useOffline = s1.equals("true");

          ServiceClient.proxyUrl =
              getAppProperty("DChoc-Forwarding-URL");
          ServiceClient.fallbackUrl = getAppProperty("DChoc-Test-Server");
          s1 = getAppProperty("DChoc-Use-Test-Server");
          ServiceClient.useFallbackUrl = getAppProperty("DChoc-Use-Test-Server") != null && getAppProperty("DChoc-Use-Test-Server").equals("true");
          if (Device.getProperty(13) == null || Device.getProperty(13).equals("nolink")) {
            ServiceClient.baseUrl = "";
            gameMode = 1;
            online = false;
          } else if (!useOffline) {
            // Note that online is true here, on the path where the offline property is not
            // set.
            online = true;
            HttpExchange.initStatics();
          } else {
            ServiceClient.baseUrl = "";
            gameMode = 1;
            online = false;
          }
          if (Device.getProperty(10) != null) smsEnabled = true;
          dailyOn = Device.getProperty(5) != null;
          hintsEnabled = Device.getProperty(6) != null;
        } else if (subState == 1) {
          try {
            Sprite.load();
          } catch (IOException e1) {
          }
          // Sprites are built once and kept across restarts. Later boots only rewind them to frame
          // 0.
          if (progressBar == null)
            progressBar = new Sprite(Sprite.loadElements(262218), false);
          progressBar.setFrame(0);
          if (progressSprite == null) {
            progressSprite = new Sprite(Sprite.loadElements(262214), true);
            ServiceClient.setIcon(progressSprite);
          } else progressSprite.setFrame(0);
        } else if (subState == 2) {
          loadSettings();
          splashImage = Device.getImage(0x10006);

          statusLabel = Device.getText(118);
          loadLogo();
        } else if (subState == 3) {
          Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          try {
            Config.smallFont = new FontRenderer(font);
            Config.largeFont = Config.smallFont;
          } catch (IOException e) {
          }
        } else if (subState == 4)
          registerIcons();
        else if (subState == 5)
          ;
        else if (subState == 6)
          painter = Painter.create();
        else if (subState == 7) {
          if (dialogs == null) dialogs = new Dialog[2];
          Painter.prepare();
        } else if (subState == 8) {
          // The level menu exists only with more than one level. Each row gets item id 100, which
          // updateStartMenus treats as a confirmed choice.
          if (Device.getLevelNames().length > 1) {
            levelData = Device.getLevelNames();
            dialogs[0] = new Dialog();
            dialogs[0].setLayout(0, levelData.length, 3);
            dialogs[0].setAlign(0, 0);
            dialogs[0].setAlign(5, 1);
            for (int i = 0; i < levelData.length; i++)
              dialogs[0].setItem(i, 0, levelData[i][0], null, 100);

            dialogs[0].selected = 0;
            dialogs[0].setPosition(Device.getWidth(), Device.getHeight());
          }
          buildSoundMenu();
          trial = Device.createTrialController();
        } else if (subState == 9) {
          // The first screen after boot is the level menu, when there are several levels and no
          // stored profile. Otherwise it is the trial screen if that mode applies, then loading if
          // sound was already chosen, and else the sound menu.
          if (Device.getLevelNames().length > 1 && !profileMode
              && !profileLoaded) {
            setState(5);
            setIndex(0);
          } else if (trial.enterMode(2)) {
            nextParam = 1;
            nextScreen = 5;
            setState(56);
          } else if (soundOn) {
            subState = 0;
            setState(4);
            setIndex(-1);
          } else {
            setState(5);
            setIndex(1);
          }
        } else {
          subState = 0;
          setState(4);
        }
        subState++;
      }
      break;

    case 4:
      // Until paint has drawn the loading screen, subState is held at 10, so loading always starts
      // with step 10.
      if (!drawnOnce) {
        subState = 10;
        return;
      }
      if (inEndMode) {
        finishLevel();
        return;
      }
      if (subState == 10) {
        if (dialogs[1] != null) {
          dialogs[1].release();
          dialogs[1] = null;
        }
        // Pending results are saved before the reload so the records read back at step 11 hold
        // them.
        if (reloadPending) {
          saveProgress();
          saveSettings();
          if (painter != null) painter.resetView();
          reloadPending = false;
        }
        if (profileDirty) {
          saveSettings();
          profileDirty = false;
        }
        if (config == null) config = new Config();
        // Random stage seed in 2..6, given nextRandom is non-negative.
        session = new Stage(Painter.nextRandom() % 5 + 2);
        Dialog.setTitleFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        Dialog.setBodyFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (pendingRewards == null) initRewards();
        subState++;
      } else if (subState == 11) {
        // A blank PlayerProgress is used when the "data" record is missing or unreadable.
        // loadProgress replaces it when the record reads.
        progress = new PlayerProgress("", 0, true);
        // A restart wipes the "data", "GAME_SAVE" and "GAME_SETS" records and every account field
        // before reloading, so loadProgress then finds no record.
        if (restartFlag) {
          restartFlag = false;
          pendingLogin = false;
          loaded = false;
          session = new Stage(5);
          Device.writeRecord("data", null);
          painter = Painter.create();
          painter.savedGame = null;
          painter.savedSettings = null;
          painter.resetStatistics();
          Device.writeRecord("GAME_SAVE", null);
          Device.writeRecord("GAME_SETS", null);
          token = "";
          useCount = 1;
          cafeId = 0;
          passcode = "";
          firstRun = false;
          accountType = 0;
          rewardCount = 0;
          PlayerProgress.clearBits();
          savedNames = null;
          pendingName = null;
        }
        loadSettings();
        loadProgress();
        progress.stage = session;
        subState++;
      } else if (subState == 12) {
        if (scoreBar == null) {
          scoreBar = new Sprite(Sprite.loadElements(262184), false);
          barFrame = new Sprite(Sprite.loadElements(262180), false);
          barFill = new Sprite(Sprite.loadElements(262178), false);
          barHighlight = new Sprite(Sprite.loadElements(262176), false);
          cellSprite = new Sprite(Sprite.loadElements(262172), false);
          barCap = new Sprite(Sprite.loadElements(262170), false);
        }
        buildPanels();
        if (iconSprites == null) {
          iconSprites = new Sprite[5];
          iconSprites[0] = new Sprite(Sprite.loadElements(262158), true);
          iconSprites[1] = new Sprite(Sprite.loadElements(262156), true);
          iconSprites[2] = new Sprite(Sprite.loadElements(262163), true);
          iconSprites[3] = new Sprite(Sprite.loadElements(262154), true);
          iconSprites[4] = new Sprite(Sprite.loadElements(262152), true);
        }
        // Without daily rewards, the reward preparation steps 13 to 19 are skipped.
        if (!dailyOn) subState = 20;
        else subState++;
      } else if (subState >= 13 && subState < 20) {
        if (dailyOn && !recentRewardShown) Rewards.prepare(subState - 13);
        subState++;
      } else {
        recentRewardShown = true;
        // On the last config load step, one pending follow-up is applied. resultPending comes
        // first, then nameChanged, then a waiting dialogId.
        if (subState - 20 == Config.getLoadStepCount() - 1) {
          if (resultPending) {
            resultPending = false;
            session.pendingExit = true;
          } else if (nameChanged) {
            nameChanged = false;
            session.allowPause = true;
          } else if (dialogId != 0) {
            if (Config.isCellScreen(dialogId)) progress.snapshotSlots();
            config.nextScreen = dialogId;
            dialogId = 0;
          }
        }
        // config.loadStep returns the next step index, and loading ends once subState - 20 reaches
        // getLoadStepCount.
        subState = 20 + config.loadStep(subState - 20);
      }
      if (subState - 20 >= Config.getLoadStepCount()) {
        Device.flushPending();
        if (bonusPending) {
          bonusPending = false;
          session.setOnline(true);
        }
        // The preview bar starts one bar height above the screen, and paintPreview slides it in.
        // It starts in place when progress is unlocked and no overlay shows.
        scrollOffset = -barFill.getHeight();
        if (progress.isUnlocked() && !config.isOverlayShown()) scrollOffset = 0;
        flush();
        setState(3);
        started = false;
      }
      break;

    case 10:
      if (!drawnOnce) break;
      // Building the game view: step 0 resets the view and saves. painter.step then runs once per
      // tick until getLength steps are done, and play starts in state 9.
      if (subState == 0) {
        painter.resetView();
        saveProgress();
      }
      painter.step(subState);
      subState++;
      if (subState >= painter.getLength()) {
        Device.flushPending();
        finished = true;
        flush();
        setState(9);
      }
      break;

    case 9:
    case 58: {
      // The painter reports pending hints and time gathered this frame, which accumulate here
      // until recordProgress uses them. Its result picks the next state: 1 back to config or
      // reload, 2 rebuild, 3 rebuild, 4 round ended, 5 config without a cue.
      int result = painter.advance(pendingDelta);
      pendingHints += painter.countPending(true);
      pendingTime += painter.countPending(false);
      if (result == 1) {
        Device.resetFrame();
        painter.stop();
        if (config != null) setState(3);
        else {
          reloadPending = true;
          setState(4);
        }
      } else if (result == 2) {
        if (config != null) {
          config.releaseImages();
          config = null;
        }
        if (progress != null) {
          progress.clearPending();
          pendingTime = 0;
          pendingHints = 0;
        }
        subState = 0;
        setState(10);
      } else if (result == 4) {
        subState = 0;
        // The round's time and hints are booked before loaded is cleared, so the next round can
        // book again.
        recordProgress(false);
        loaded = false;
        // With progress unlocked and SMS off, rewards are checked at once when nothing is pending.
        // Otherwise state 8 saves first and then shows the hint countdown or the reward.
        if (progress.isUnlocked() && !smsEnabled) {
          if (pendingHints <= 0 && pendingAction <= -1) {
            checkRewards();
          } else {
            setState(8);
          }
        } else if (!progress.isUnlocked()) {
          setState(18);
        } else {
          setState(10);
        }
      } else if (result == 3) {
        setState(10);
      } else if (result == 5) {
        switchPending = true;
        setState(3);
      }
      break;
    }

    case 11: {
      int smsResult;
      if ((smsResult = SmsSender.process(pendingDelta)) != 0) {
        // SMS result 1 is a warning. Other nonzero results go back to config.
        if (smsResult == 1) {
          warnCount++;
          // Online, every fifth SMS warning grants reward 20204 and resets the count;
          // otherwise the error is flagged for retry.
          if (online && warnCount >= 5) {
            progress.incrementCount(20204);
            config.buildRecordsPanel();
            errorPending = true;
            warnCount = 0;
            pendingAction = 20204;
            pendingCode = 402;
            setState(8);
          } else {
            errorPending = true;
            retryPending = true;
            setState(8);
          }
        } else {
          setState(3);
        }
      }
      break;
    }

    case 12: {
      int rewardResult;
      if ((rewardResult = Rewards.update(pendingDelta)) != 0) {
        if (rewardResult == 1 || rewardResult == 2) {
          setState(3);
        } else if (rewardResult == 3) {
          exitRequested = true;
        }
      }
      break;
    }

    case 19:
    case 59:
    case 60: {
      int helpResult[];
      // The help and extra notices return a result pair. Kind 0 with value 1 continues and kind 0
      // with value 5 goes to config screen 74.
      if ((helpResult = helpDialog.update(pendingDelta)) != null
          && helpResult[0] == 0) {
        // Help result 1 continues to the held online state: extraReturnState if it came through
        // the extra dialog, otherwise helpReturnState.
        if (helpResult[1] == 1) {
          helpAccepted = true;
          if (viaExtraDialog) setState(extraReturnState);
          else setState(helpReturnState);
        } else if (helpResult[1] == 5) {
          config.nextScreen = 74;
          setState(3);
        }
        // Cleared after any result, so a later help dialog not reached through the extra dialog
        // uses helpReturnState.
        viaExtraDialog = false;
      }
      break;
    }

    case 13:
      errorDialog.update(pendingDelta);
      break;

    case 15:
      winDialog.update(pendingDelta);
      break;

    case 16:
      statsDialog.update(pendingDelta);
      // Count the hint bonus down one step per frame
      if (pendingHints > 0) {
        if (moveCounter > 0) moveCounter--;
        if (scoreCounter > 0) scoreCounter--;
        pendingHints--;
        if (pendingHints == 0) {
          Device.resetFrame();
          Device.showCommand(1, 0);
        }
      }
      break;

    case 17:
      rewardDialog.update(pendingDelta);
      break;

    case 18:
      promptDialog.update(pendingDelta);
      break;

    case 14:
      confirmDialog.update(pendingDelta);
      break;

    case 57:
      saveDialog.update(pendingDelta);
      break;

    case 5:
      updateStartMenus();
      break;

    case 44:
      service.update(ticks);
      break;

    case 61: {
      int extraResult[];
      if ((extraResult = extraDialog.update(pendingDelta)) != null
          && extraResult[0] == 0
          && extraResult[1] == 1) {
        // Accepting the extra notice leads straight into the help notice in state 60. The help
        // result then returns to extraReturnState.
        extraAccepted = true;
        viaExtraDialog = true;
        setState(60);
      }
      break;
    }

    case 56:
      // A nonzero trial result ends the trial screen and goes to the state chosen by whoever
      // started it.
      if (trial.update(pendingDelta) != 0) {
        setState(nextScreen);
        if (nextScreen == 5) setIndex(nextParam);
        else if (nextScreen == 3) {
          config.nextScreen = nextMessage;
          Config.playCue();
        }
      }
      break;

    case 6:
      if (!drawnOnce) break;
      // leaveState sets subState to 40 on entry, so the first tick after drawing saves and jumps
      // to 100. The next tick moves on, which means the saving screen is painted before the save
      // runs.
      if (subState < 50) {
        saveSettings();
        saveProgress();
        subState = 100;
        break;
      }
      setState(3);
      break;

    case 7:
      if (!drawnOnce) break;
      if (subState < 50) {
        saveSettings();
        if (painter != null) painter.resetView();
        subState = 100;
        break;
      }
      setState(3);
      break;

    case 8:
      if (!drawnOnce) break;
      if (subState < 50) {
        saveSettings();
        saveProgress();
        subState = 100;
        break;
      }
      // The hint countdown in state 16 comes first unless an error reward is waiting. Then comes a
      // waiting reward dialog, then a retry back to config, and finally the normal reward check.
      if (!errorPending && pendingHints > 0) setState(16);
      else {
        if (pendingAction != -1) {
          Vector desc = (Vector) pendingRewards.get(new Integer(pendingAction));
          int iconIdx = ((Integer) desc.elementAt(1)).intValue();
          buildReward(pendingCode, iconIdx);
          pendingAction = -1;
        } else {
          if (retryPending) {
            errorPending = false;
            retryPending = false;
            setState(3);
          } else {
            checkRewards();
          }
        }
      }
      break;

    default:
      handled = false;
      break;
    }
    // Online states poll their client each tick: create it on the first tick, advance it while
    // running, and read its result once finished.
    if (!handled && gameState >= 20 && gameState <= 43) {
      if (service == null) startService();
      else if (service.finished) onServiceDone(service.state);
      else service.update(ticks);
      handled = true;
    }
    if (!handled) {
      // State 3 reaches here, so config.update receives the frame's tick count as its input value.
      handleMenuChoice(ticks);
    }
  }

  /**
   * Books a finished round once. Without force, it returns when loaded is already set. With
   * progress unlocked and SMS off, pending time and hints go into progress, session and totalTime.
   * The bar values for the score popup are captured, and at most one reward is chosen.
   */
  public static final void recordProgress(boolean force) {
    if (!force && loaded) return;

    if (progress.isUnlocked() && !smsEnabled) {
      progress.accumulateTime(pendingTime);
      session.addTime(pendingTime);
      totalTime += pendingTime;
      pendingTime = 0;

      // The moves bar in paintScores is drawn only when there is a current index.
      timeActive = progress.getCurrentIndex() != -1;

      maxMoves = progress.getCurrentCost();
      moveCounter = progress.pendingFrames;
      maxScore = session.getTimeLeft();
      scoreCounter = session.getLives();
      session.addTime(pendingHints);

      progress.accumulateTime(pendingHints);
      totalTime += pendingHints;
      int elapsed;
      // A painter reward gives 20101 with text 9, or 20102 with text 8 when checkReward returns 0.
      // Failing that, each 50000 of total time gives 20100. For example, 53000 leaves 3000 carried
      // over.
      if ((elapsed = painter.checkReward()) != -1) {
        pendingAction = 20101;
        pendingCode = 9;
        if (elapsed == 0) {
          pendingAction = 20102;
          pendingCode = 8;
        }

        progress.incrementCount(pendingAction);
      } else if (totalTime > 50000) {
        totalTime -= 50000;
        progress.incrementCount(20100);
        pendingAction = 20100;
        pendingCode = 10;
      }
    }

    loaded = true;
  }

  /**
   * Default reward table used offline or before the server list arrives. Ids 20100 to 20102 go
   * with round rewards, and 20203 and 20204 with the move and SMS rewards, using icons 0 to 4.
   */
  private static void initRewards() {

    Vector vector;
    pendingRewards = new Hashtable();

    vector = new Vector();
    vector.addElement(Device.getText(8));
    vector.addElement(new Integer(2));
    pendingRewards.put(new Integer(20102), vector);

    vector = new Vector();
    vector.addElement(Device.getText(9));
    vector.addElement(new Integer(1));
    pendingRewards.put(new Integer(20101), vector);

    vector = new Vector();
    vector.addElement(Device.getText(10));
    vector.addElement(new Integer(0));
    pendingRewards.put(new Integer(20100), vector);

    vector = new Vector();
    vector.addElement(Device.getText(403));
    vector.addElement(new Integer(3));
    pendingRewards.put(new Integer(20203), vector);

    vector = new Vector();
    vector.addElement(Device.getText(402));
    vector.addElement(new Integer(4));
    pendingRewards.put(new Integer(20204), vector);
  }

  /**
   * Rebuilds the menus when play ends (inEndMode). Step below 100 rebuilds panels and dialogs, and
   * steps 100 to 106 prepare daily rewards. Config state 3 follows.
   */
  private static void finishLevel() {
    if (subState < 100) {
      saveSettings();
      subState = 50;
      registerIcons();
      // The default rewards are restored unless a signed-in player has slots.
      if (!online || !session.hasSlots()) initRewards();
      config.buildPanels(-1);
      config.buildMenuBar();
      if (session.hasSlots()) config.buildOverlayPanel();

      // Cleared so buildPanels, which builds only when saveDialog is null, makes them all again.
      saveDialog = null;
      errorDialog = null;
      confirmDialog = null;
      winDialog = null;
      statsDialog = null;
      promptDialog = null;
      helpDialog = null;
      extraDialog = null;
      buildPanels();

      subState = 100;
    } else if (subState >= 100 && subState < 107) {
      if (dailyOn) Rewards.prepare(subState - 100);
      subState++;
    } else {
      inEndMode = false;
      setState(3);
    }
  }

  private static void buildPanels() {
    // Builds every shared dialog together, guarded by saveDialog being null. An exception stops
    // the build, so later dialogs can stay null.
    try {
      if (saveDialog == null) {
        saveDialog = Config.createPanel(231, 397, null, 1, 0);
        errorDialog = new Dialog();
        errorDialog.setLayout(2, 2, 3);
        errorDialog.addTitle(Device.getText(231), null, 1);
        Sprite lb = new Sprite(Sprite.loadElements(262168), true);
        errorDialog.setSprite(0, 1, null, lb, 0);
        errorDialog.setAlign(2, 0);
        errorDialog.setAlign(7, 1);

        confirmDialog = Config.createPanel(240, 239, null, 2, 7);

        // The result dialog text depends on whether a link is set: 237 when there is one and 238
        // without.
        String link;
        if ((link = Device.getProperty(13)) != null
            && !link.equals("nolink")) {
          winDialog = Config.createPanel(240, 237, null, 1, 0);
        } else {
          winDialog = Config.createPanel(240, 238, null, 1, 0);
        }

        statsDialog = Config.createPanel(300, -1, null, 14, 0);
        // Size the score summary popup to fit its text and bars
        popupHeight = Config.contentHeight;
        int rem = statsDialog.totalHeight;
        rem += measureText(Device.format(Device.getText(327),
            new String[] {"1000"}));
        rem += measureText(Device.getText(328));
        rem += measureText(Device.getText(329));
        menuLines1 = Dialog.wrapText(Device.getText(328), Font
            .getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL), Config.screenWidth - 20);
        menuLines2 = Dialog.wrapText(Device.getText(329), Font
            .getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Config.screenWidth - 20);
        rem += barFrame.getHeight() << 1;
        rem += 40;
        if (rem > popupHeight) popupHeight = rem;
        // r1 is the text block height and r2 the room left under the title. textY centres the text
        // in that room: with title 40, text 160 and content 180, popupHeight becomes 200, and r1
        // and r2 are both 160, so textY is titleY + 40.
        int r1 = rem - statsDialog.totalHeight;
        int r2 = popupHeight - statsDialog.totalHeight;
        titleY = (Device.getHeight() - popupHeight) >> 1;
        dialogY = (Device.getHeight() - Config.contentHeight) >> 1;
        textY = titleY + statsDialog.totalHeight + ((r2 - r1) >> 1);
        barWidth = barFill.getWidth();
        promptDialog = new Dialog();
        promptDialog.setLayout(1, 2, 3);
        promptDialog.addTitle(Device.getText(303), null, 1);
        promptDialog.setSprite(0, 1, null, new Sprite(Sprite.loadElements(262163), true), 0);
        promptDialog.setItem(1, 1, Device.getText(304), null, 0);
        promptDialog.setPosition(Config.screenWidth, Config.contentHeight);
        promptDialog.setAlign(7, 1);
        promptDialog.setAlign(2, 0);

        helpDialog = new Dialog();
        helpDialog.setLayout(1, 2, 0);
        helpDialog.addTitle(Device.getText(282), null, 1);
        helpDialog.setItem(0, 1, Device.getText(400), null, 0);
        helpDialog.setAlign(5, 1);
        helpDialog.setAlign(1, 0);
        helpDialog.setPosition(Config.screenWidth, Config.contentHeight);

        extraDialog = new Dialog();
        extraDialog.setLayout(1, 2, 0);
        extraDialog.addTitle(Device.getText(401), null, 1);
        extraDialog.setItem(0, 1, Device.getText(399), null, 0);
        extraDialog.setAlign(1, 0);
        extraDialog.setPosition(Config.screenWidth, Config.contentHeight);
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Returns the pixel height of msg wrapped to the screen width minus 40, which is line count
   * times the small font height.
   */
  private static int measureText(String msg) {
    String lines[];
    lines = Dialog.wrapText(msg, Font.getFont(
        Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Config.screenWidth - 40);
    return lines.length * Config.smallFont.getHeight();
  }

  /**
   * Progress is saved before syncing. A first run goes through the profile fetch in state 40
   * before the sync in state 20.
   */
  private static void startOnline() {
    saveProgress();
    if (firstRun) setState(40);
    else setState(20);
  }

  /**
   * Appends a name and its password to the saved account lists. It returns false and changes
   * nothing when the name is already stored. Copying into arrays one longer keeps both lists the
   * same length.
   */
  private static boolean registerName(String name, String password) {
    if (savedNames != null) for (int i = 0; i < savedNames.length; i++)
      if (savedNames[i].equals(name)) return false;
    int count = 1;
    if (savedNames != null) count = 1 + savedNames.length;
    String names[] = new String[count];
    String passwords[] = new String[count];
    if (savedNames != null) {
      for (int k = 0; k < savedNames.length; k++) {
        names[k] = savedNames[k];
        passwords[k] = savedPasswords[k];
      }

    }
    names[count - 1] = name;
    passwords[count - 1] = password;
    savedNames = names;
    savedPasswords = passwords;
    return true;
  }

  /**
   * Clears the previous reply so onServiceDone reads this client's response. A nonzero connect
   * result shows the error state 44, and otherwise the client runs on its own thread while tick
   * polls it.
   */
  private static boolean connectService() {
    responseTable = null;
    if (service.connect() != 0) {
      setState(44);
      return false;
    }
    worker = new Thread(service);
    worker.start();
    return true;
  }

  private static void sendAuth() {
    Hashtable request;
    request = new Hashtable();
    request.put("accountName", progress.profileName);
    request.put("l", HttpExchange.language);
    request.put("c", HttpExchange.countryCode);
    request.put("var", new Boolean(true));
    // Request numbers index ServiceClient.servicePaths. onServiceDone finds each reply under "/"
    // plus the matching path, so 0 here is read back in state 24.
    service.addRequest(0, request);
  }

  private static void sendName(String s) {
    Hashtable request;
    request = new Hashtable();
    request.put("name", s);
    request.put("tok", token);
    request.put("ia", new Boolean(true));
    addDefaults(request);
    service.addRequest(9, request);
  }

  private static void sendPasscode(String s) {
    Hashtable request;
    request = new Hashtable();
    request.put("tok", token);
    if (s != null) request.put("passcode", s);
    request.put("ia", new Boolean(true));
    addDefaults(request);
    service.addRequest(10, request);
  }

  private static void sendCredentials(String un, String pass) {
    Hashtable request;
    request = new Hashtable();
    request.put("un", un);
    request.put("pin", pass);
    service.addRequest(1, request);
  }

  private static void sendScoreRequest() {
    Hashtable request;
    request = new Hashtable();
    request.put("max", new Integer(0));
    request.put("tok", token);

    service.addRequest(13, request);
  }

  /**
   * Asks for the leaderboard rows of group gid. Each table of that group first gets a one-column
   * table of "empty" and text 389 under "td", so it has rows to show even before parseTables fills
   * it. The matching table names are sent comma-joined, with the last comma cut off.
   */
  private static void sendTableRequest(int state) {
    Hashtable request;
    request = new Hashtable();
    request.put("tok", token);
    request.put("md", new Boolean(false));
    request.put("maxtop", new Integer(5));
    request.put("maxadj", new Integer(3));

    String str = "";
    String dummyRows[] = {"empty"};
    String titleRow = Device.getText(389);
    String dummyData[][] = new String[2][1];
    dummyData[0] = dummyRows;
    dummyData[1] = new String[1];
    dummyData[1][0] = titleRow;

    Enumeration keys = tableMap.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Hashtable dummyTable = (Hashtable) tableMap.get(key);
      int gid = ((Integer) dummyTable.get("gid")).intValue();
      if (gid == state) {
        dummyTable.put("td", dummyData);
        str += dummyTable.get("nm") + ",";
      }
    }
    request.put("table", str.substring(0, str.length() - 1));

    service.addRequest(14, request);
  }

  private static void sendPhase(String desiredPhase) {
    Hashtable msg;
    msg = new Hashtable();
    msg.put("tok", token);
    msg.put("fph", desiredPhase);
    service.addRequest(2, msg);
  }

  private static void sendPinLogin(String un, String pin) {
    Hashtable request = new Hashtable();
    request.put("un", un);
    request.put("pin", pin);
    service.addRequest(15, request);
  }

  /**
   * The penalized time is sent three ways: as "chips" and as the single value of both the PT-SC
   * and LT-SC tables.
   */
  private static void sendStats() {
    Hashtable request = new Hashtable();
    Integer pt = new Integer(progress.getPenalizedTime());
    request.put("tok", token);
    request.put("ucnt", new Integer(useCount));
    request.put("ngame", new Integer(0));
    request.put("chips", pt);
    request.put("cafeid", new Integer(cafeId));
    Hashtable headerData = new Hashtable();
    Hashtable table = new Hashtable();
    headerData.put("PT-SC", new Integer[] {pt});
    Vector rows = new Vector();
    rows.addElement(headerData);
    table.put("table", rows);
    Hashtable ltData = new Hashtable();
    Hashtable ltTable = new Hashtable();
    Integer ltValues[] = new Integer[1];
    ltValues[0] = pt;
    ltData.put("LT-SC", ltValues);
    Vector ltRows = new Vector();
    ltRows.addElement(ltData);
    ltTable.put("table", ltRows);
    Hashtable tableData = new Hashtable();
    tableData.put("PT", table);
    tableData.put("LT", ltTable);
    request.put("data", tableData);
    service.addRequest(8, request);
  }

  /**
   * Sends the profile properties and item counts as a change. groupDirty decides whether toTable
   * includes the group label.
   */
  private static void sendProfile() {
    Hashtable payload = new Hashtable();
    Hashtable props = new Hashtable();
    Vector inv = new Vector();
    Hashtable change = new Hashtable();
    Hashtable ctrl = new Hashtable();
    progress.toTable(props, groupDirty);
    progress.exportCounts(inv);
    change.put("props", props);
    change.put("inv", inv);
    ctrl.put("change", change);
    payload.put("tok", token);
    payload.put("prof", ctrl);
    service.addRequest(7, payload);
  }

  private static void sendDelete() {
    Hashtable request = new Hashtable();
    Hashtable table2 = new Hashtable();
    Hashtable table = new Hashtable();
    Vector vec = new Vector();
    progress.toTable(table2, true);
    progress.exportCounts(vec);
    table.put("props", table2);
    table.put("inv", vec);
    request.put("tok", token);
    request.put("prof", table);
    request.put("del", new Boolean(true));
    request.put("rp", new Boolean(false));
    service.addRequest(5, request);
  }

  /**
   * After the first run, info also asks for the profile list with addDefaults, which
   * handleResponse reads from "ava".
   */
  private static void sendInfo() {
    Hashtable payload;
    payload = new Hashtable();
    payload.put("tok", token);
    payload.put("ia", new Boolean(!firstRun));
    if (!firstRun) addDefaults(payload);
    service.addRequest(6, payload);
  }

  private static void addDefaults(Hashtable data) {
    data.put("max", new Integer(0));
    data.put("sf", new Boolean(true));
    data.put("inv", new Boolean(true));
    data.put("inad", new Boolean(false));
  }

  private static void sendRequest(int code, boolean flag) {
    Hashtable request;
    request = new Hashtable();
    if (flag) request.put("tok", token);
    service.addRequest(code, request);
  }

  /**
   * Queues the state for the next tick. Entering 20 moves the time bonus into savedTimeBonus when
   * the tutorial is not done, then clears it.
   */
  public static final void setState(int state) {
    if (state == 20) {
      if (!tutorialDone) progress.savedTimeBonus = progress.timeBonus;
      progress.timeBonus = 0;
    }
    // A later call before the next tick overrides the earlier one. leaveState uses this to put the
    // notice dialogs in front of online states.
    pendingState = state;
  }

  private static final void setIndex(int idx) {
    currentIndexPending = idx;
  }

  /**
   * The menu switch waits for state 5 or a pending mode, so a choice made elsewhere shows up when
   * the menus are next visible.
   */
  private static final void applyScreen() {
    if (currentIndexPending != -1 && (gameState == 5 || pendingMode != -1)) {
      currentIndex = currentIndexPending;
      dialogs[currentIndex].reset();
      currentIndexPending = -1;
    }
  }

  private static final void leaveState() {
    // Online states first pass through the notice dialogs
    if (pendingState >= 20 && pendingState <= 43) {
      Device.releaseInput();
      if (!extraAccepted) {
        extraReturnState = pendingState;
        setState(61);
      }
      if (!helpAccepted && extraAccepted) {
        helpReturnState = pendingState;
        setState(60);
      }
    }

    switch (pendingState) {
    case 2:
    case 19:
      // No break here, so states 2 and 19 also reset the splash timer and frame like state 1. The
      // tone plays only when the last key did not leave repaintNeeded set.
      if (!repaintNeeded) Device.playTone(0x10011, 1);
    case 1:
      idleTicks = 0;
      AppMidlet.getInstance().flush();
      Device.resetFrame();
      break;

    case 4:
      Device.releaseInput();
      Device.resumeInput();
      // Clearing drawnOnce and subState makes loading wait for a fresh paint and start again at
      // step 10.
      splashImage = null;

      drawnOnce = false;
      subState = 0;
      Device.resetFrame();
      break;

    case 9:
      // A delete request reopens the painter. It returns to the default page after a paused game
      // (pendingMode 5), or to page 0 otherwise.
      if (deleteRequested) {
        if (pendingMode == 5) {
          painter.onShow(Painter.defaultPage, false);
          pendingMode = -1;
        } else painter.onShow(0, true);
        deleteRequested = false;
      } else if (painter.phase == 2) painter.buildMainMenu();
      else if (painter.phase == 4) Painter.finishAll();
      break;

    case 10:
      drawnOnce = false;
      Device.releaseInput();
      Device.resumeInput();
      subState = 0;
      Device.resetFrame();
      // When the game is already built and finished, the build steps are skipped and play resumes
      // in state 9.
      if (painter.isFull() && finished) {
        painter.buildMainMenu();
        pendingState = 9;
      }
      break;

    case 3:
      config.restartCurrent();
      // The cue plays on entering config, except after the reward dialog or when a switch asked
      // for silence. The silent flag works once.
      if (gameState != 17 && !switchPending) Config.playCue();
      if (switchPending) switchPending = false;
      break;

    case 11:
      Device.resetFrame();
      Device.releaseInput();
      break;

    case 12:
      Device.resetFrame();
      Device.releaseInput();
      Rewards.reset();
      break;

    case 13:
      errorDialog.reset();
      break;

    case 15:
      winDialog.reset();
      break;

    case 16:
      statsDialog.reset();
      break;

    case 17:
      rewardDialog.reset();
      break;

    case 18:
      promptDialog.reset();
      break;

    case 14:
      confirmDialog.reset();
      break;

    case 57:
      saveDialog.reset();
      break;

    case 6:
    case 7:
    case 8:
      Device.resetFrame();
      drawnOnce = false;
      // Any value below 50 makes states 6 to 8 save on their first drawn tick.
      subState = 40;
      break;

    case 61:
      Device.resetFrame();
      extraDialog.reset();
      break;

    case 60:
      Device.resetFrame();
      helpDialog.reset();
      break;

    default:
      break;
    }
    gameState = pendingState;
    pendingState = -1;
  }

  /**
   * In the level menu, a highlight change is sent to Device.setLevel. Confirming item 100 stores
   * the slot, reloads images and the sound menu, and moves to it, or to the trial screen. Closing
   * the sound menu with result 2 turns audio on (state 3), and any other result turns it off
   * before loading starts.
   */
  private static final void updateStartMenus() {
    if (currentIndex == 0 && levelChanged) {
      lastLevelIndex = dialogs[currentIndex].selected;
      Device.setLevel(0, levelData[lastLevelIndex][1]);
      levelChanged = false;
    }
    int result[] = dialogs[currentIndex].update(AppMidlet.getInstance()
        .getElapsed());
    if (result != null) {
      if (result[0] == 1) {
        int res = result[1];
        if (Device.getLevelNames().length > 1) {
          if (res == 100) {
            selectedSlot = dialogs[0].selected;
            Device.setSelectedLevel(selectedSlot);
            profileDirty = true;
            loadLogo();
            registerIcons();
            statusLabel = Device.getText(118);
            if (painter != null) Painter.clearAll();
            buildSoundMenu();
            if (trial.enterMode(2)) {
              nextParam = 1;
              nextScreen = 5;
              setState(56);
            } else setIndex(1);
          }
        }
      }
      if (result[0] == 0) {
        int res = result[1];
        if (currentIndex == 1) {
          if (res == 2) {
            if (Device.getAudioState() == 0) {
              Device.setAudioState(3);
              Device.saveAudioState(3);
            }
          } else {
            if (Device.getAudioState() != 0) {
              Device.setAudioState(0);
              Device.saveAudioState(0);
            }
          }
          subState = 0;
          setState(4);
          profileDirty = true;
        }
      }
    }
  }

  private static final void updateSplash() {
    // Adds the frame's elapsed time. Splash 1 moves to splash 2 after 5000 ms, and splash 2 starts
    // loading after another 5000 ms.
    idleTicks += AppMidlet.getInstance().getElapsed();
    if (gameState == 1) {
      if (idleTicks >= 5000) {
        statusLabel = Device.getText(118);
        setState(2);
        idleTicks = 0;
      }
    } else if (idleTicks >= 5000) {
      subState = 0;
      setState(4);
    }
  }

  /**
   * Writes the "set" record: audio state, the selected slot when there are several levels, then
   * the started and sound flags. loadSettings reads the same order. soundOn is forced true first,
   * so later boots skip the sound menu.
   */
  private static final void saveSettings() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeInt(Device.getAudioState());
      if (Device.getLevelNames().length > 1) dos.writeInt(selectedSlot);
      soundOn = true;
      dos.writeBoolean(started);
      dos.writeBoolean(soundOn);
      Device.writeRecord("set", baos.toByteArray());
    } catch (Exception e) {
      return;
    }
  }

  /**
   * The first call takes the profile property and selected slot from the device. Audio is applied
   * only on that first read, and a started flag that is already true stays true.
   */
  private static final void loadSettings() {
    if (!profileLoaded) {
      profileMode = (Device.getProperty(7) != null);
      selectedSlot = Device.getSelectedLevel();
    }
    try {
      byte data[] = Device.readRecord("set");
      if (data != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int audio = dis.readInt();
        if (!profileLoaded) {
          Device.setAudioState(audio);
          Device.saveAudioState(audio);
        }
        // The slot field exists only when there are several levels, so the level count must not
        // change between writing and reading this record.
        if (Device.getLevelNames().length > 1) {
          profileMode = true;
          selectedSlot = dis.readInt();
          Device.setSelectedLevel(selectedSlot);
        }
        boolean flag = false;
        if (started) flag = true;
        started = dis.readBoolean();
        if (flag) started = true;
        soundOn = dis.readBoolean();
        profileLoaded = true;
      }
    } catch (IOException e) {
      return;
    }
  }

  public final void paint(Graphics gx) {
    if (pendingState != -1) return;
    // Online states draw only the client's panel, and only while it exists and is below state 3,
    // or always during the error state 44.
    if (gameState >= 20 && gameState <= 43 || gameState == 44) {
      if (service != null && (gameState == 44 || service.state < 3)) {
        Dialog.fillPanel(gx, 0, 0, Device.getWidth(), Device.getHeight(),
            0xBB7722, 0xA34411, 4);
        service.paint(gx);
      }
      return;
    }
    switch (gameState) {
    case 0:
      drawProgress(gx, subState * 10, true);
      Device.showCommand(5, 0);
      break;

    case 1:
    case 2:
      paintSplash(gx);

      Device.resetFrame();
      Device.showCommand(5, 0);
      break;

    case 4:
      if (Config.getLoadStepCount() > 0) {
        // Loading progress counts the 20 fixed steps plus config's. With 10 config steps and
        // subState 25, the bar shows 2500 / 30 = 83 percent.
        drawProgress(gx, (subState * 100) / (Config.getLoadStepCount() + 20), false);
        if (started) Device.showCommand(5, 0);
      }
      drawnOnce = true;
      break;

    case 5:
      gx.setColor(0xFFFFFF);
      gx.fillRect(0, 0, Device.getWidth(), Device.getHeight());
      if (dialogs[currentIndex] != null) dialogs[currentIndex].paint(gx, 0, 0);
      break;

    case 10:
      if (painter.getLength() > 0)
        drawProgress(gx, (subState * 100) / painter.getLength(), false);
      drawnOnce = true;
      break;

    case 9:
      if (painter != null) {
        if (config != null && painter.phase == 5) config.paintBackdrop(gx, true);
        painter.paint(gx);
      }
      break;

    case 13: {
      int gx2 = (Device.getWidth() - Config.screenWidth) >> 1;
      int gy2 = (Device.getHeight() - Config.contentHeight) >> 1;
      painter.paintGame(gx);
      Dialog.fillPanel(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0x9EA876,
          0xC0C233, 4);
      Painter.drawFrame(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0);
      errorDialog.paint(gx, gx2, gy2);
      break;
    }

    case 15: {
      int gx2 = (Device.getWidth() - Config.screenWidth) >> 1;
      int gy2 = (Device.getHeight() - Config.contentHeight) >> 1;
      painter.paintGame(gx);
      Dialog.fillPanel(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0x9EA876,
          0xC0C233, 4);
      Painter.drawFrame(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0);
      winDialog.paint(gx, gx2, gy2);
      break;
    }

    case 16:
      paintScores(gx);
      break;

    case 17: {
      Dialog.fillPanel(gx, 0, 0, Device.getWidth(), Device.getHeight(),
          0xB57126, 0x974407, 4);
      int gx2 = (Device.getWidth() - Config.screenWidth) >> 1;
      int gy2 = dialogY;
      gx.setColor(0xB2B74E);
      gx.fillRect(gx2, gy2, Config.screenWidth, Config.contentHeight);
      Painter.drawFrame(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0);
      rewardDialog.paint(gx, gx2, gy2);
      break;
    }

    case 12:
    case 19:
      config.paintBackdrop(gx, true);
      Rewards.paint(gx);
      break;

    case 18: {
      painter.paintGame(gx);
      int gx2 = (Device.getWidth() - Config.screenWidth) >> 1;
      int gy2 = dialogY;
      gx.setColor(0xB2B74E);
      gx.fillRect(gx2, gy2, Config.screenWidth, Config.contentHeight);
      Painter.drawFrame(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0);
      promptDialog.paint(gx, gx2, gy2);
      break;
    }

    case 56:
      gx.setColor(0xFFFFFF);
      gx.fillRect(0, 0, Device.getWidth(), Device.getHeight());
      trial.paint(gx);
      break;

    case 57: {
      int gx2 = (Device.getWidth() - Config.screenWidth) >> 1;
      int gy2 = (Device.getHeight() - Config.contentHeight) >> 1;
      painter.paintGame(gx);
      Dialog.fillPanel(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0x9EA876,
          0xC0C233, 4);
      Painter.drawFrame(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0);
      saveDialog.paint(gx, gx2, gy2);
      break;
    }

    case 58:
      drawProgress(gx, subState, false);
      break;

    case 59:
    case 60:
    case 61: {
      int gx2 = (Device.getWidth() - Config.screenWidth) >> 1;
      int gy2 = (Device.getHeight() - Config.contentHeight) >> 1;
      Dialog.fillPanel(gx, 0, 0, Device.getWidth(), Device.getHeight(),
          0xBB7722, 0xA34411, 4);
      Dialog.fillPanel(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0x9EA876,
          0xC0C233, 4);
      Painter.drawFrame(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0);
      if (gameState == 60) helpDialog.paint(gx, gx2, gy2);
      else extraDialog.paint(gx, gx2, gy2);
      break;
    }

    case 6:
    case 7:
    case 8:
      drawProgress(gx, subState, false);
      break;

    case 3:
      config.paint(gx);
      // The preview bar shows on idle menus, while it is still sliding out, or on config screen
      // 43.
      if (config.canExit && !config.isPlaying()
          && !config.isOverlayShown() || scrollOffset > -barFrame.getHeight()
          || config.currentScreen == 43) paintPreview(gx);
      break;

    case 14: {
      int gx2 = (Device.getWidth() - Config.screenWidth) >> 1;
      int gy2 = (Device.getHeight() - Config.contentHeight) >> 1;
      painter.paintGame(gx);
      Dialog.fillPanel(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0x9EA876,
          0xC0C233, 4);
      Painter.drawFrame(gx, gx2, gy2, Config.screenWidth, Config.contentHeight, 0);
      confirmDialog.paint(gx, gx2, gy2);
      break;
    }

    case 11:
      Dialog.fillPanel(gx, 0, 0, Device.getWidth(), Device.getHeight(),
          0xBB7722, 0xA34411, 4);
      SmsSender.paint(gx);
      break;
    }
  }

  /**
   * Draws the round summary over the game: the hint line, then a moves bar and, for signed-in
   * players, a score bar. Both bars fill as the counters count down. With maxMoves 50, moveCounter
   * 20 and barWidth 100, the fill is 60 pixels wide.
   */
  private static void paintScores(Graphics gx) {
    int pX = (Device.getWidth() - Config.screenWidth) >> 1;
    int pY = titleY;

    painter.paintGame(gx);
    gx.setColor(0xB2B74E);
    gx.fillRect(pX, pY, Config.screenWidth, popupHeight);
    Painter.drawFrame(gx, pX, pY, Config.screenWidth, popupHeight, 0);
    statsDialog.paint(gx, pX, pY);

    int x = pX + 10;
    int y = textY;
    gx.setColor(0);

    String str = Device.format(Device.getText(327),
        new String[] {"" + pendingHints});
    Config.smallFont.drawString(gx, str, x, y, Graphics.LEFT
        | Graphics.TOP);
    gx.setColor(0x988D4C);
    y = y + (Config.smallFont.getHeight() + 2);
    gx.drawLine(x, y, x + statsDialog.width - 30, y);
    gx.drawLine(x, y + 1, x + statsDialog.width - 30, y + 1);
    y += 7;
    int barX = x + barFrame.getWidth() - barFrame.getAnchorX() + 15;

    if (timeActive) {
      gx.setColor(0);
      for (int i = 0; i < menuLines1.length; i++) {
        Config.smallFont.drawString(gx, menuLines1[i], x, y, Graphics.LEFT
            | Graphics.TOP);
        y += Config.smallFont.getHeight() + 2;
      }
      int w = barWidth * (maxMoves - moveCounter) / maxMoves;

      barFrame.draw(gx, x + barFrame.getAnchorX(), y);
      gx.setClip(x, y, w, barFrame.getHeight());
      barFill.draw(gx, x + barFrame.getAnchorX(), y);
      gx.setClip(0, 0, Device.getWidth(), Device.getHeight());

      barHighlight.draw(gx, barX, y);
      y += barFrame.getHeight() + 10;
    }
    if (!session.isGuest()) {
      gx.setColor(0);
      for (int i = 0; i < menuLines2.length; i++) {
        Config.smallFont.drawString(gx, menuLines2[i], x, y, Graphics.LEFT
            | Graphics.TOP);
        y += Config.smallFont.getHeight() + 2;
      }
      int lo = session.getFloor();

      // The score bar measures from the session floor up: (maxScore - scoreCounter - lo) over
      // (maxScore - lo).
      int w = barWidth * (maxScore - scoreCounter - lo)
          / (maxScore - lo);

      barFrame.draw(gx, x + barFrame.getAnchorX(), y);
      gx.setClip(x, y, w, barFrame.getHeight());
      barFill.draw(gx, x + barFrame.getAnchorX(), y);
      gx.setClip(0, 0, Device.getWidth(), Device.getHeight());
      cellSprite.draw(gx, barX, y);
    }
  }

  /**
   * Moves the progress bar one pixel per frame, in while idle and out while playing or behind an
   * overlay. scrollNeeded asks for more frames. The fill clip is the cost left: with cost 40 and
   * 10 pending frames, three quarters of the fill width shows.
   */
  private static void paintPreview(Graphics gx) {
    // Slide the progress bar in or out of view
    if (!config.isPlaying() && !config.isOverlayShown()
        || config.currentScreen == 43 || scrollOffset < -barFrame.getHeight()) {
      if (scrollOffset < 0) {
        scrollNeeded = true;
        scrollOffset++;
      }
    } else {
      scrollNeeded = true;
      scrollOffset--;
    }
    if (progress.getCurrentIndex() == -1 || config.isOverlayShown()) return;
    int x = Device.getWidth() >> 1;

    scoreBar.draw(gx, x, scrollOffset);
    barFrame.draw(gx, x, scrollOffset);
    int sAcc = progress.pendingFrames;
    int sCount = progress.getCurrentCost();
    int maxCount = barFill.getWidth();
    int w = maxCount * (sCount - sAcc) / sCount;

    gx.setClip(x - barFill.getAnchorX(), 0, w, scoreBar
        .getHeight());
    barFill.draw(gx, x, scrollOffset);
    gx.setClip(0, 0, Device.getWidth(), Device.getHeight());
    barHighlight.draw(gx, x, scrollOffset);
  }

  private static final void paintSplash(Graphics g) {
    int h = Device.getHeight();
    int w = Device.getWidth();
    int x = w >> 1;
    if (gameState == 1) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, w, h);
      g.drawImage(splashImage, x, h >> 1, Graphics.HCENTER
          | Graphics.VCENTER);
    } else {
      Dialog.fillPanel(g, 0, 0, w, h,
          0xBB7722, 0xA34411, 4);
      int y = (h - logoImage.getHeight()) >> 1;
      g.drawImage(logoImage, x, y, Graphics.HCENTER
          | Graphics.TOP);
    }
  }

  /**
   * Registers command icons by id, text id, image and kind. Icon 20 is added only when daily
   * rewards or SMS are on.
   */
  private static final void registerIcons() {
    Device.registerIcon(0, 63, null, 0);
    Device.registerIcon(1, 64, null, 0);
    Device.registerIcon(2, 65, null, 0);
    Device.registerIcon(3, 66, null, 1);
    Device.registerIcon(4, 67, null, 1);
    Device.registerIcon(5, 68, buttonImage, 2);
    Device.registerIcon(6, 69, null, 3);
    Device.registerIcon(7, 70, null, 2);
    Device.registerIcon(8, 71, null, 4);
    Device.registerIcon(9, 72, Device.getImage(0x1000B), 2);
    Device.registerIcon(10, 73, null, 2);
    Device.registerIcon(11, 74, null, 2);
    Device.registerIcon(12, 75, null, 0);
    Device.registerIcon(13, 76, null, 2);
    Device.registerIcon(15, 78, null, 0);
    Device.registerIcon(14, 79, null, 0);
    Device.registerIcon(34, 64, null, 0);
    Device.registerIcon(28, 80, null, 2);
    Device.registerIcon(102, 64, null, 0);
    Device.registerIcon(29, 81, null, 0);
    Device.registerIcon(30, 82, null, 0);
    if (dailyOn || smsEnabled)
      Device.registerIcon(20, 84, null, 0);
    Device.registerIcon(19, 77, null, 0);
  }

  /**
   * Also marks sound 0x10011 as loaded, which leaveState plays when entering states 2 and 19.
   */
  private static final void loadLogo() {
    logoImage = Device.getImage(iconCodes[2]);
    Device.markLoaded(0x10011);
  }

  /**
   * A two-row sound menu: an image row and text 117. updateStartMenus turns its result into the
   * audio setting.
   */
  private static final void buildSoundMenu() {
    Dialog lp = new Dialog();
    lp.setLayout(1, 2, 3);
    lp.setAlign(2, 0);
    lp.setAlign(5, 1);
    lp.setAlign(7, 2);
    lp.setItem(0, 1, null, new Image[] {Device
        .getImage(0x1000D)}, -1);
    lp.setItem(1, 1, Device.getText(117), null, -1);
    lp.selected = 0;
    lp.setPosition(Device.getWidth(), Device.getHeight());
    dialogs[1] = lp;
  }

  /**
   * Shows the names of recently gained items in the error dialog (state 13), using text 280 when
   * locked or 281 when unlocked. With nothing to show, a signed-in player without a current index
   * either retries, through the confirm dialog online or by raising the level and reloading
   * offline, or sees the result dialog. Everyone else goes to the game build state.
   */
  public static void checkRewards() {
    boolean shown = false;

    String messages[];
    if (progress.hasPending()
        && (messages = progress.getRecentNames()) != null) {
      String msg = new String();
      boolean found = false;
      for (int i = 0; i < messages.length; i++) {
        if (messages[i] == null || messages[i].length() <= 0) continue;
        msg += "\\n- " + messages[i];
        found = true;
      }

      if (found) {
        msg += "\\n";
        String str;
        if (!progress.isUnlocked()) {
          str = Device.getText(280);
          msg = Device.format(str, new String[] {msg});
          errorDialog.setItem(1, 1, msg, null, 0);
        } else {
          str = Device.getText(281);
          msg = Device.format(str, new String[] {msg});
          errorDialog.setItem(1, 1, msg, null, 0);
        }
        errorDialog.setPosition(Config.screenWidth, Config.contentHeight);
        setState(13);
        shown = true;
      }
      // A guest without a current index is asked to save through state 57 after dismissing the
      // list.
      if (progress.getCurrentIndex() == -1 && session.isGuest()) needLogin = true;

    }

    if (progress.isUnlocked()) progress.markPendingSlots();
    if (!shown) {
      if (!session.isGuest() && progress.getCurrentIndex() == -1) {
        if (session.canRetry()) {
          // Online (not mode 1), a retry needs confirmation in state 14 when there are slots.
          // Offline, the level goes up and resultPending sets pendingExit after the reload.
          if (online && gameMode != 1) {
            if (session.hasSlots()) setState(14);
            else setState(10);
            return;
          }
          session.level = session.level + 1;
          resultPending = true;
          reloadPending = true;
          setState(4);
          return;
        }
        if (online)
          winDialog.setItem(0, 1, Device.format(Device.getText(237),
              new String[] {"" + session.getLives()}),
              null, 0);
        else winDialog.setItem(0, 1, Device.format(Device.getText(238),
            new String[] {"" + session.getLives()}),
            null, 0);
        winDialog.setPosition(Config.screenWidth, Config.contentHeight);
        if (!sawDialog) setState(15);
        else setState(10);
      } else setState(10);
    }
  }

  /**
   * Reads the "data" record in saveProgress order; a read error leaves the fields read so far in
   * place and returns false. No record sets Config.showBonus.
   */
  private static boolean loadProgress() {
    byte data[] = Device.readRecord("data");
    if (data != null) {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      try {
        String name = null;
        name = dis.readUTF();
        if (name.length() == 0) name = null;
        progress = new PlayerProgress();
        progress.load(dis);
        token = dis.readUTF();
        cafeId = dis.readInt();
        passcode = dis.readUTF();
        accountType = dis.readInt();
        useCount = dis.readInt();
        int acc = dis.readInt();
        rewardCount = dis.readInt();
        groupDirty = dis.readBoolean();
        // The stored mode is used unless the current mode is 2, or it is 0 while the current mode
        // is 1. For example, a stored 3 replaces a current 1.
        if (acc == 0 && gameMode == 1) gameMode = 1;
        else if (gameMode != 2) gameMode = acc;
        hasHotLink = dis.readBoolean();
        hotChanged = dis.readBoolean();
        if (hasHotLink) {
          hotCode = dis.readUTF();
          boolean b = dis.readBoolean();
          if (b) {
            hotLinkUrl = dis.readUTF();
            hotLinkLabel = dis.readUTF();
          }
        }
        progress.pickCount = dis.readInt();
        progress.moves = dis.readInt();
        progress.moved = dis.readBoolean();
        warnCount = dis.readInt();
        totalTime = dis.readInt();
        int len = dis.readInt();
        pendingRewards = new Hashtable();
        for (int i = 0; i < len; i++) {
          Integer id = new Integer(dis.readInt());
          String title = dis.readUTF();
          Integer iconId = new Integer(dis.readInt());
          Vector vector = new Vector();
          vector.addElement(title);
          vector.addElement(iconId);
          pendingRewards.put(id, vector);
        }
        progress.stage = new Stage(name, 0);
        len = dis.readInt();
        savedNames = new String[len];
        savedPasswords = new String[len];
        for (int i = 0; i < len; i++) {
          savedNames[i] = dis.readUTF();
          savedPasswords[i] = dis.readUTF();
        }

        // config must already exist. Loading creates it at step 10, before this read at step 11.
        config.choices = savedNames;
        config.extraLabels = savedPasswords;

        // The session is rebuilt from the stored stage name when there is one, and then reads its
        // own fields from the rest of the record.
        if (progress.getStageName() != null) session = new Stage(progress
            .getStageName(), 0);
        session.readFrom(dis);
        return true;
      } catch (IOException e) {
        return false;

      }
    } else Config.showBonus = true;

    return false;
  }

  /**
   * Writes the "data" record in the order loadProgress reads it: stage name, progress, account
   * fields, link fields, counters, reward table, saved accounts, then the session. With no
   * session, an empty record is written, which loadProgress cannot read.
   */
  public static final void saveProgress() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      if (session != null) {
        // An empty name is stored when the session has no slots, and loadProgress reads that back
        // as no name.
        if (session.hasSlots()) dos.writeUTF(session.currentName);
        else dos.writeUTF("");
        progress.save(dos);
        dos.writeUTF(token);
        dos.writeInt(cafeId);
        dos.writeUTF(passcode);
        dos.writeInt(accountType);
        dos.writeInt(useCount);
        dos.writeInt(gameMode);
        dos.writeInt(rewardCount);
        dos.writeBoolean(groupDirty);
        dos.writeBoolean(hasHotLink);
        dos.writeBoolean(hotChanged);
        if (hasHotLink) {
          dos.writeUTF(hotCode);
          dos.writeBoolean(hotLinkUrl != null);
          if (hotLinkUrl != null) {
            dos.writeUTF(hotLinkUrl);
            dos.writeUTF(hotLinkLabel);
          }
        }
        dos.writeInt(progress.pickCount);
        dos.writeInt(progress.moves);
        dos.writeBoolean(progress.moved);
        dos.writeInt(warnCount);
        dos.writeInt(totalTime);
        if (pendingRewards != null) {
          dos.writeInt(pendingRewards.size());
          Enumeration keys = pendingRewards.keys();
          while (keys.hasMoreElements()) {
            Integer id = (Integer) keys.nextElement();
            Vector vector = (Vector) pendingRewards.get(id);
            String title = (String) vector.elementAt(0);
            Integer iconId = (Integer) vector.elementAt(1);
            dos.writeInt(id.intValue());
            dos.writeUTF(title);
            dos.writeInt(iconId.intValue());
          }
        } else dos.writeInt(0);
        if (savedNames != null && savedNames.length > 0
            && savedPasswords != null) {
          // Names with a null password are skipped, and not counted.
          int count = 0;
          for (int i = 0; i < savedNames.length; i++)
            if (savedPasswords[i] != null) count++;
          dos.writeInt(count);
          for (int i = 0; i < savedNames.length; i++)
            if (savedPasswords[i] != null) {
              dos.writeUTF(savedNames[i]);
              dos.writeUTF(savedPasswords[i]);
            }
        } else dos.writeInt(0);
        session.writeTo(dos);
      }
      Device.writeRecord("data", baos.toByteArray());
    } catch (IOException e) {
      return;
    }
  }

  /**
   * Draws a loading bar at a percentage from 0 to 100. In boot mode (backlight), it fills a plain
   * bar over the splash image, rounding 1 to 70 up to 10 and 71 to 89 to 50. Otherwise it steps
   * the progress sprite and draws the background and label only on the first draw.
   */
  public static void drawProgress(Graphics gx, int progress, boolean backlight) {
    if (!imagesLoaded && backlight) {
      buttonImage = Device.getImage(0x1000F);
      splashImage = Device.getImage(0x10006);
      imagesLoaded = true;
    }
    if (progress > 0 && progress <= 70 && backlight) progress = 10;
    else if (progress > 70 && progress < 90 && backlight) progress = 50;
    Device.resetFrame();
    if (progress > 100) progress = 100;
    if (!backlight) {
      if (!drawnOnce) Dialog.fillPanel(gx, 0, 0, Device.getWidth(), Device.getHeight(),
              0xBB7722, 0xA34411, 4);
      if (progressBar != null) {
        int h = Device.getHeight();
        int w = Device.getWidth();
        int x = w >> 1;
        int y = (h - logoImage.getHeight()) >> 1;
        if (started) gx.drawImage(logoImage, x, y,
            Graphics.HCENTER | Graphics.TOP);
        short wave[] = progressBar.getFrames();
        // Element 4 of the sprite's frame data scales the percentage. With 20 there, 50 percent
        // gives frame 10, and 100 percent gives 20, which is clamped to 19.
        int frame = wave[4];
        frame = frame * progress / 100;
        if (frame >= wave[4]) {
          frame = wave[4] - 1;
        }
        if (!drawnOnce || frame != progressBar.frame) {
          progressBar.setFrame(frame);
          if (started) progressBar.draw(gx, Device.getWidth() >> 1,
              Device.getHeight() - progressBar.getHeight() - 2 - 30);
          else progressBar.draw(gx, Device.getWidth() >> 1, Device.getHeight() >> 1);
          int stateY;
          if (!drawnOnce) {
            gx.setColor(0xFFFFFF);
            if (started) stateY = (Device.getHeight() - progressBar.getHeight())
                - 2 - 30 + Config.largeFont.getHeight();
            else stateY = ((Device.getHeight() + progressBar.getHeight()) >> 1)
                + Config.largeFont.getHeight();
            Config.largeFont.drawString(gx, statusLabel, Device.getWidth() >> 1, stateY,
                Graphics.HCENTER | Graphics.TOP);
          }
        }
      }
    } else {
      int w2 = (Device.getWidth() * 3) / 5;
      int x2 = (Device.getWidth() - w2) >> 1;
      int h = Device.getHeight();
      int w = Device.getWidth();
      int x = w >> 1;
      int y2 = (h - 5) - 2 - 30;
      if (!drawnOnce) {
        if (backlight) {
          gx.setColor(0xFFFFFF);
          gx.fillRect(0, 0, w, h);
          gx.drawImage(splashImage, x, h >> 1,
              Graphics.HCENTER | Graphics.VCENTER);
          gx.setColor(0);
        } else {
          Dialog.fillPanel(gx, 0, 0, Device.getWidth(), Device.getHeight(),
              0xBB7722, 0xA34411, 4);
          gx.setColor(0x551E01);
        }
        gx.drawRect(x2, y2, w2, 8);
      }
      // The fill sits 2 pixels inside the outline and is 4 pixels narrower than the share of w2.
      gx.fillRect(x2 + 2, y2 + 2, w2 * progress / 100 - 4, 5);
    }
    drawnOnce = true;
  }

  public static final String getPasscode() {
    return passcode;
  }

  public static final int getAccountType() {
    return accountType;
  }

  /**
   * Drops the fetched rows ("td") from every leaderboard table. With flag set, the group list goes
   * too, so state 36 refetches it.
   */
  private static void clearTables(boolean flag) {
    if (tableMap != null) {
      Hashtable table;
      Enumeration elements = tableMap.elements();
      while (elements.hasMoreElements()) {
        table = (Hashtable) elements.nextElement();
        if (table.containsKey("td")) table.remove("td");
      }
      if (flag) tableMap = null;
    }
  }

  public static void resume() {
    scrollNeeded = true;
  }

  /**
   * Creates a client, queues the requests for the current online state and starts it. The sync in
   * state 20 sends profile, stats, the promo check while showPromoLink is set, and info, in that
   * order.
   */
  private void startService() {
    service = new ServiceClient();
    switch (gameState) {
    case 20:
      sendProfile();
      sendStats();
      if (showPromoLink) sendRequest(11, true);
      sendInfo();
      break;

    case 28:
    case 23:
    case 22:
    case 21:
      sendCredentials(config.inputs[0], config.inputs[1]);
      break;

    case 36:
      sendScoreRequest();
      break;

    case 30:
      sendRequest(12, false);
      sendRequest(3, true);
      sendInfo();
      break;

    case 24:
      sendAuth();
      sendRequest(12, false);
      break;

    case 32:
      // A pending warning value is sent as the passcode, and without one the request carries no
      // passcode.
      if (Config.pendingWarnings != null) sendPasscode(Config.pendingWarnings);
      else sendPasscode(null);
      break;

    case 33:
    case 41:
      sendInfo();
      break;

    case 35:
      sendPasscode(config.inputs[0]);
      break;

    case 34:
    case 31:
      sendName(config.inputs[0]);
      break;

    case 25:
    case 26:
      sendDelete();
      if (Config.pendingWarnings != null) sendPasscode(Config.pendingWarnings);
      else sendPasscode(null);
      break;

    case 37:
      Hashtable table = (Hashtable)
          tableMap.get(tableNames.get(config.inputs[0]));
      int gid = ((Integer) table.get("gid")).intValue();
      sendTableRequest(gid);
      break;

    case 40:
    case 27:
      sendRequest(17, true);
      sendRequest(12, false);
      break;

    case 38:
      sendPinLogin(config.inputs[0], config.inputs[1]);
      break;

    case 39:
      sendRequest(16, true);
      break;

    case 29:
      sendPhase(config.inputs[0]);
      break;

    default:
      break;
    }
    connectService();
  }

  /**
   * Handles a finished client. State 0 means success, and the reply is read under each request's
   * service path and applied. Other states go to the error screen 44, except for the special
   * return codes handled below it.
   */
  private void onServiceDone(int state) {
    if (state == 0) {
      if (responseTable == null && service != null)
        responseTable = service.getResponse();
      // States 24, 42 and 43 keep the client, because they still show messages or read retCode
      // from it.
      if (gameState != 24 && gameState != 42 && gameState != 43)
        service = null;
      switch (gameState) {
      case 20: {
        bonusPending = true;
        useCount++;
        // A successful sync adds this round's penalized time to the score and clears the time and
        // saved time bonus.
        progress.lastScore = progress.lastScore + progress.getPenalizedTime();
        progress.timeSpent = 0;
        progress.savedTimeBonus = 0;
        saveProgress();
        if (showPromoLink) {
          Hashtable table = (Hashtable) responseTable.get("/" + ServiceClient.servicePaths[11]);
          showPromoLink = false;
          hasHotLink = false;
          String code = hotCode;
          // A new promo code sets the link fields. hotChanged is set when the code differs from
          // the one stored before.
          hotCode = (String) table.get("hotc");
          if (hotCode != null) {
            hotLinkLabel = (String) table.get("hclabel");
            hotLinkUrl = (String) table.get("hclink");
            hasHotLink = true;
            hotChanged = !hotCode.equals(code);
          }
        }
        handleResponse((Hashtable) responseTable.get("/" + ServiceClient.servicePaths[6]));
        finishStep();
        return;
      }

      case 28:
      case 23:
      case 22:
      case 21:
        if (responseTable != null) {
          // A login stores the token and the entered name and passcode, then fetches the profile
          // in state 30.
          token = (String) responseTable.get("tok");
          pendingName = config.inputs[0];
          passcode = config.inputs[1];
          accountType = 3;
        }
        useCount = 1;
        setState(30);
        return;

      case 24: {
        Hashtable table = (Hashtable) responseTable.get("/" + ServiceClient.servicePaths[0]);
        token = (String) table.get("tok");
        // When account creation returns an existing name, the client shows text 320 with that name
        // in the error state 44. Otherwise the reward list is loaded and the profile is sent in
        // state 26.
        if (table.containsKey("un")) {
          String name = (String) table.get("un");
          String msg = Device.format(Device.getText(320),
              new String[] {"" + name});
          service.setStatus(8, 200);
          service.showMessage(312, msg);
          progress.profileName = name;
          setState(44);
        } else {
          service = null;
          loadRewardList();
          setState(26);
        }
        saveProgress();
        return;
      }

      case 25:
      case 26:
        onNameLoaded((Hashtable) responseTable
            .get("/" + ServiceClient.servicePaths[10]));
        return;

      case 27:
      case 40:
        if (responseTable != null) {
          loadRewardList();
          Hashtable table = (Hashtable) responseTable.get("/" + ServiceClient.servicePaths[17]);
          PlayerProgress lk = new PlayerProgress(progress.profileName,
              progress.generation, false);
          Hashtable profile2 = (Hashtable) table.get("prof");
          lk.fromTable((Hashtable) profile2.get("props"),
              (Vector) profile2.get("inv"), true);
          lk.stage = session;
          // The round score is applied before the fetched profile is merged. newProfile makes the
          // next handleResponse merge the matching profile entry too.
          progress.applyRoundScore(lk);
          progress.mergeProgress(lk);
          newProfile = true;
        }
        setState(33);
        return;

      case 29:
        if (responseTable != null) {
          // Verification mode "ingame" gives account type 2 and screen 95, and "outofband" gives
          // type 1 and screen 94.
          String vm = getValue("vm").toString();
          if (vm.equals("ingame")) {
            accountType = 2;
            config.nextScreen = 95;
          } else if (vm.equals("outofband")) {
            accountType = 1;
            config.nextScreen = 94;
          }
          saveProgress();
        }
        setState(3);
        return;

      case 30:
        if (responseTable != null) {
          loadRewardList();
          Hashtable table = (Hashtable) responseTable.get("/" + ServiceClient.servicePaths[3]);
          Hashtable profile2 = (Hashtable) table.get("prof");
          Hashtable props = (Hashtable) profile2.get("props");
          Vector inv = (Vector) profile2.get("inv");
          progress.fromTable(props, inv, true);
          progress.setUnlocked(true);
          if (pendingName != null) {
            progress.profileName = pendingName;
            pendingName = null;
          }
        }
        handleResponse((Hashtable) responseTable.get("/" + ServiceClient.servicePaths[6]));
        finishStep();
        return;

      case 31:
        return;

      case 32:
      case 35:
        onNameLoaded(responseTable);
        return;

      case 33:
      case 41:
        handleResponse(responseTable);
        if (firstRun && !pendingLogin) {
          setState(20);
          firstRun = false;
          return;
        }
        finishStep();
        return;

      case 34:
        if (responseTable != null) {
          cafeId = ((Integer) getValue("cafeid")).intValue();
          session.playerLabel = getValue("passcode").toString();
        }
        handleResponse(responseTable);
        finishStep();
        sessionReady = true;
        return;

      case 36:
        if (responseTable != null) {
          Vector groupingNames = (Vector) getValue("lb");
          tableMap = new Hashtable();
          tableNames = new Hashtable();
          if (groupingNames != null) for (int i = 0; i < groupingNames.size(); i++) {
              Hashtable table4 = (Hashtable) groupingNames.elementAt(i);
              Hashtable entry = new Hashtable();
              entry.put("nm", table4.get("nm"));
              entry.put("tl", table4.get("tl"));
              entry.put("gid", table4.get("gid"));
              String label = ((String) table4.get("nm"))
                  .toUpperCase();
              tableMap.put(label, entry);
              tableNames.put("" + i, label);
            }

        }
        config.setTables(tableMap, tableNames);
        setState(3);
        config.nextScreen = 91;
        return;

      case 37:
        if (responseTable != null) {
          parseTables();
          return;
        }
        break;

      case 38:
        accountType = 3;
        passcode = config.inputs[1];
        saveProgress();
        setState(3);
        config.buildResultScreen();
        config.nextScreen = 82;
        return;

      case 39:
        config.buildResultScreen();
        config.nextScreen = 82;
        if (responseTable != null) {
          if (((Boolean) getValue("val")).booleanValue()) {
            accountType = 3;
            config.nextScreen = 1001;
            passcode = getValue("pin").toString();
            saveProgress();
          } else config.nextScreen = 98;
        }
        setState(3);
        return;

      case 43:
      case 42:
        // Return code 0 opens screen 1003. Code 1 stores the received name and pin and logs in
        // through state 28. Code 2 finishes the step, and any other code shows the error state 44.
        if (service.retCode == 0) {
          setState(3);
          config.nextScreen = 1003;
        } else if (service.retCode == 1) {
          config.inputs[0] = getValue("un").toString();
          config.inputs[1] = getValue("pin").toString();
          firstRun = false;
          progress.profileName = config.inputs[0];
          passcode = config.inputs[1];
          saveProgress();
          Config.showBonus = false;
          setState(28);
        } else if (service.retCode == 2) finishStep();
        else setState(44);
        ServiceClient.baseUrl = null;
        service = null;
        break;

      default:
        break;
      }
      return;
    }
    // Failures default to the error screen. The checks below may replace that state or adjust the
    // client before it shows.
    setState(44);
    if (gameState == 20) {
      // retCode 11 while syncing resets the use count, sets the login flag and reloads with no
      // error dialog, as the client is dropped; other sync errors still count a use.
      if (service.retCode == 11) {
        useCount = 1;
        pendingLogin = true;
        saveProgress();
        service = null;
        setState(4);
        return;
      }
      useCount++;
      saveProgress();
      return;
    }
    // A table request that ends in client state 8 still parses whatever rows came back.
    if (gameState == 37 && state == 8) {
      service.setStatus(0, 0);
      responseTable = service.getResponse();
      parseTables();
      service = null;
      return;
    }
    if (gameState == 38 && (service.retCode == 100 || service.retCode == 102)) {
      service.setStatus(8, 102);
      service.showMessage(363, Device.getText(377));
      return;
    }
    if (gameState == 30 && state == 8) {
      // Return code 1950 during a profile fetch: with slots, everything is wiped and reloaded.
      // While locked, config screen 16 opens. Otherwise the profile is sent again through state 26
      // with no pending name.
      if (service.retCode == 1950) {
        if (session.hasSlots()) {
          restartFlag = true;
          setState(4);
          session = null;
        } else if (!progress.isUnlocked()) {
          setState(3);
          config.nextScreen = 16;
        } else {
          pendingName = null;
          setState(26);
        }
        service = null;
        return;
      }
      if (service.retCode == 1208) {
        service.setStatus(0, 0);
        setState(32);
        Config.pendingWarnings = null;
        pendingLogin = false;
        firstRun = false;
        service = null;
        return;
      }
    } else if (gameState == 40 && state == 8) {
      if (service.retCode == 1950) {
        restartFlag = true;
        setState(4);
        session = null;
        service = null;
        return;
      }
    } else if (gameState == 32 && state == 8) {
      // Return codes 1204 and 1205 with a pending warning clear it and show the bonus. The error
      // screen set above still shows.
      if (Config.pendingWarnings != null
          && (service.retCode == 1205 || service.retCode == 1204)) {
        Config.pendingWarnings = null;
        Config.showBonus = true;
        pendingLogin = false;
        return;
      }
    } else if (gameState == 33 && service.retCode == 1208) {
      setState(32);
      pendingLogin = false;
      firstRun = false;
      service = null;
    }
  }

  /**
   * Fills "td" of each returned table with a String grid. Row 0 holds column names, and rows 1 to
   * rows hold values from string (type 12) or integer (type 8) arrays. Each element of "table" is
   * one column, so with cols 2 and rows 3 the grid is 4 by 2.
   */
  private void parseTables() {
    Hashtable tables;
    if ((tables = (Hashtable) getValue("tables")) != null) {
      Enumeration enumeration = tables.keys();
      while (enumeration.hasMoreElements()) {
        String name = (String) enumeration.nextElement();
        Hashtable profile = (Hashtable) tableMap.get(name
            .toUpperCase());
        Hashtable table = (Hashtable) tables.get(name);
        int cols = ((Integer) table.get("cols")).intValue();
        int rows = ((Integer) table.get("rows")).intValue();
        Vector items = (Vector) table.get("table");
        String data[][] = new String[rows + 1][cols];
        for (int i = 0; i < cols; i++) {
          Hashtable current = (Hashtable) items.elementAt(i);
          Enumeration keys = current.keys();
          while (keys.hasMoreElements()) {
            String col = (String) keys.nextElement();
            data[0][i] = col;
            Object raw = current.get(col);
            byte rawType = HttpExchange.typeCodeOf(raw);
            if (rawType == 12) {
              String values[] = (String[]) raw;
              for (int i2 = 0; i2 < rows; i2++)
                data[i2 + 1][i] = values[i2];

            } else if (rawType == 8) {
              Integer values[] = (Integer[]) raw;
              for (int i2 = 0; i2 < rows; i2++)
                data[i2 + 1][i] = "" + values[i2];

            }
          }
        }
        profile.put("td", data);
      }
    }
    config.setTable(tableMap, (String) tableNames.get(config.inputs[0]));
    setState(3);
    config.nextScreen = 92;
  }

  /**
   * cafeid is read from the given table only when a reply was stored, and handleResponse then
   * applies the same table.
   */
  private void onNameLoaded(Hashtable hashtable) {
    Config.pendingWarnings = null;
    if (responseTable != null) cafeId = ((Integer) hashtable.get("cafeid")).intValue();
    handleResponse(hashtable);
    finishStep();
  }

  /**
   * Replaces the reward table with the server's "tro" list: tag as id, name as title, and desc
   * parsed as the icon index. Without a list, the current table stays.
   */
  private static void loadRewardList() {
    Vector vec;
    Hashtable table;
    Hashtable table2;
    table = (Hashtable) responseTable.get("/" + ServiceClient.servicePaths[12]);
    if ((vec = (Vector) table.get("tro")) != null) {
      pendingRewards = new Hashtable();
      for (int i = 0; i < vec.size(); i++) {
        table2 = (Hashtable) vec.elementAt(i);
        Integer id = (Integer) table2.get("tag");
        String str = (String) table2.get("name");
        Integer val = new Integer(Integer.parseInt((String) table2
            .get("desc")));
        Vector vector = new Vector();
        vector.addElement(str);
        vector.addElement(val);
        pendingRewards.put(id, vector);
      }

    }
  }
}
