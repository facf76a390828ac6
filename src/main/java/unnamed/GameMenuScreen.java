/*
 * Runs the in-game menu: a main menu over the party list leads to quest, stats, equipment, spells,
 * items, load and exit pages. All pages are held as nine vectors inside one MenuController, and
 * the type numbers used in every switch here match their order: main menu, equip slots, items,
 * spells, equip candidates, targets, confirm, preview, quest text. update reads the level under
 * the cursor and handles left/right paging between fighters or item categories. On a selection it
 * fills the next vector before the controller moves on, or it applies an item, spell or equipment
 * change and sets nextState to 1. paint hands this screen to controller.paint, and paintState, the
 * two row paint overloads and isSelectable all read level types from the controller by index.
 * setActive(true) loads the sprites that the painters fetch by name and builds the quest text, and
 * setActive(false) releases them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏内菜单界面
 */
public final class GameMenuScreen extends BaseScreen
{
	/** 绘制宽度 */
	private int		panelWidth	= 176;
	/** 绘制高度 */
	private int		panelHeight	= 220;
	/** 主菜单 */
	private Vector mainMenu	= new Vector();
	/** 属性查看列表 */
	private Vector extraList = new Vector();
	/** 装备列表 */
	private Vector equipSlots	= new Vector();
	/** 角色物品列表 */
	private Vector itemList	= new Vector();
	/** 角色魔法列表 */
	private Vector spellList	= new Vector();
	/** 当前可装备物品列表 */
	private Vector equipList	= new Vector();
	/** 目标角色列表 */
	private Vector targetList	= new Vector();
	/** 确认列表 */
	private Vector confirmList = new Vector();
	/** 任务列表 */
	private Vector pendingList = new Vector();
	/** 属性界面当前查看的角色 */
	private int viewIndex;
	/** 装备界面当前角色 */
	private int selectedIndex;
	/** 物品类别选项 */
	private int itemIndex;
	/** 魔法界面当前角色 */
	private int targetIndex;
	/** 菜单控制器 */
	private MenuController controller = new MenuController(new Vector[] { mainMenu, equipSlots, itemList, spellList, equipList, targetList, confirmList, extraList, pendingList }, new short[][] { { 33, 7, 0, 1, 1, 139, 12 }, { 152, 4, 2, 1, 0, -1, -1 }, { 152, 4, 2, 1, 0, -1, -1 }, { 152, 4, 2, 1, 0, -1, -1 }, { 152, 4, 2, 0, 0, -1, -1 }, { 103, 3, 0, 0, 0, -1, -1 }, { 48, 2, 0, 0, 1, -1, -1 }, { 48, 1, 0, 0, 1, -1, -1 }, { 0, 1, 0, 0, 0, -1, -1 } });
	/** 物品类别组 */
	private short[][] categoryGroups =
		{
			{0, 1, 2, 3},
			{10, 11, 12},
			{13, 14},
			{30}
		};
	/** 单个物品组 */
	private short[][] singleGroups =
		{
			{10},
			{11},
			{12},
			{13},
			{14}
		};
	/** 空物品 */
	private Item emptyItem	= new Item(0, (byte)0, "", "", (short)0, null, null);
	/** 代表卸载当前装备的物品 */
	private Item unequipItem	= new Item(0, (byte)0, "卸下当前的装备", "", (short)0, null, new short[] { 0 });
	/** 装备槽标签 */
	private String[] slotLabels =
		{
			"(武器)", "(防具)", "(饰品)"
		};
	/** 当前选择的装备槽 */
	private int	equipSlot;
	/** 菜单标题 */
	private String[] menuTitles =
		{
			"任务", "属性", "装备", "魔法", "道具", "读档","退出"
		};
	/** 帧计数 */
	private int	frameCounter;
	/** 当前装备增益属性 */
	private int[] currentStats	= new int[19];
	/** 对比装备增益属性 */
	private int[] compareStats	= new int[19];
	/** 任务说明文字 */
	private String descriptionText;
	/** 说明文字滚动偏移 */
	private int scrollOffset;
	/** 滚动方向 */
	private int scrollDir;
	/** 滚动计时 */
	private int scrollTimer;
	/** 需要重绘的帧数 */
	private int redrawFrames;
	/**
	 * Only the three fixed lists are built here; the other vectors are filled on demand by the
	 * fill and load methods when their page is opened.
	 */
	public GameMenuScreen(GameCore pGameCore)
	{
		super(pGameCore);
		// The int array runs parallel to menuTitles, one value for each of the seven titles.
		Helpers.initList(mainMenu, menuTitles, null, new int[] { 8, 7, 1, 3, 2, 6, 6 });
		Helpers.initList(confirmList, new String[] { "确定", "取消" }, null, null);
		Helpers.initList(extraList, new String[] { "" }, null, new int[] { -1 });
		// paintDescription also reads margin 5 to place the quest text: x 11, y 7, in a box 159 by
		// 208 pixels.
		controller.margin	= 5;
		// The screen starts hidden.
		visible	= false;
	}
	public final void setActive(boolean pActive)
	{
		if(pActive)
		{
			// The controller is reset on every activation, so the menu reopens at its initial
			// level and cursor.
			controller.reset();
			controller.active	= true;
			// The three remembered fighter indices are clamped to the current party, so a party
			// that shrank from three to two moves an index of 2 down to 1. With an empty party
			// they become -1. itemIndex needs no clamp because the number of categories is fixed.
			int fighters	= state.fighters.size();
			if(viewIndex >= fighters)
			{
				viewIndex	= fighters - 1;
			}
			if(selectedIndex >= fighters)
			{
				selectedIndex	= fighters - 1;
			}
			if(targetIndex >= fighters)
			{
				targetIndex	= fighters - 1;
			}
			// Each name loaded here is removed again in the deactivate branch, and the paint
			// methods fetch the sprites from the cache by these names.
			cache.loadSprite("/other/51.png", "itemface", 4);
			cache.loadSprite("/other/28.png", "mainback");
			cache.loadSprite("/other/29.png", "mainflag", 2);
			cache.loadSprite("/other/31.png", "statebar", 64, 8);
			cache.loadSprite("/other/41.png", "statenum", 11);
			cache.loadSprite("/other/21.png", "menuflag", 16, 16);
			cache.loadSprite("/other/39.png", "mainfont", 30, 16);
			cache.loadSprite("/other/22.png", "property", 38, 14);
			cache.loadSprite("/other/33.png", "menuselect", 2);
			cache.loadSprite("/other/34.png", "menunumber", 10);
			cache.loadSprite("/other/35.png", "faceback");
			cache.loadSprite("/other/47.png", "gold");
			cache.loadSprite("/other/30.png", "udarrow", 2);
			cache.loadSprite("/other/6.png", "menuborder");
			// The quest text is rebuilt from the log on each activation, so it includes entries
			// added while the menu was closed.
			buildDescription();
		}
		else
		{
			controller.active	= false;
			cache.removeSprite("itemface");
			cache.removeSprite("mainback");
			cache.removeSprite("mainflag");
			cache.removeSprite("statebar");
			cache.removeSprite("statenum");
			cache.removeSprite("menuflag");
			cache.removeSprite("mainfont");
			cache.removeSprite("property");
			cache.removeSprite("menuselect");
			cache.removeSprite("menunumber");
			cache.removeSprite("faceback");
			cache.removeSprite("gold");
			cache.removeSprite("udarrow");
			cache.removeSprite("menuborder");
			descriptionText	= null;
		}
		// frameCounter restarts at 0, so the background scroll and the bobbing cursors and arrows
		// start from their first phase.
		frameCounter	= 0;
	}
	/**
	 * 装载已装备的物品列表
	 */
	private void fillEquipSlots(Fighter pFighter)
	{
		// Always produces exactly three entries, one for each of itemUsage slots 0 to 2. An id of
		// 0 or below yields the shared emptyItem, which the slot-row painter recognises by
		// identity so it can skip the icon.
		equipSlots.removeAllElements();
		for(int i = 0; i < 3; i++)
		{
			Item equipItem	= emptyItem;
			if(pFighter.itemUsage[i] > 0)
			{
				equipItem	= cache.getItem(pFighter.itemUsage[i]);
			}
			// flag is written on whatever instance getItem returns, and for empty slots on the one
			// shared emptyItem.
			equipItem.flag	= 4;
			equipSlots.addElement(equipItem);
		}
	}
	/**
	 * 装载特定类别物品列表
	 */
	private void loadItemGroup(int pIndex)
	{
		// categoryGroups[pIndex] supplies the codes to collect; for example, index 1 passes {10,
		// 11, 12}. Entries arrive as IntKey values and are resolved through getItem.
		cache.collectMarked(categoryGroups[pIndex], itemList, 5);
		for(int i = 0; i < itemList.size(); i++)
		{
			Item item;
			item	= cache.getItem(((IntKey)itemList.elementAt(i)).value);
			// When count equals state there is nothing left (the row painter shows count minus
			// state), so the entry is dropped. i is stepped back so that the element sliding into
			// this position is checked next.
			if(item.count == item.state)
			{
				itemList.removeElementAt(i--);
			}
			else
			{
				// Items whose kind is above 4 stay in the list but are flagged -1.
				if(item.kind > 4)
				{
					item.flag	= -1;
				}
			}
		}
	}
	/**
	 * 装载魔法列表
	 */
	private void loadSpellList(Fighter pFighter)
	{
		// Uses the same pattern as the item list, but collects the fighter's own skills instead of
		// a category. Spells are only flagged here, never removed.
		cache.collectItems(pFighter.skillsArr, spellList, 5);
		for(int i = 0; i < spellList.size(); i++)
		{
			Item item	= cache.getItem(((IntKey)spellList.elementAt(i)).value);
			// effects[2] is the cost that update passes, negated, to setStat for stat 5 when
			// casting. A spell costing more than the caster's current stat 5 is flagged -1; for
			// example, a cost of 12 against 10 left.
			if(item.effects[2] > pFighter.getStat(5, 0))
			{
				item.flag	= -1;
			}
			// A retreating caster gets every spell flagged, and kinds above 23 are flagged
			// regardless of cost.
			if(pFighter.retreating || item.kind > 23)
			{
				item.flag	= -1;
			}
		}
	}
	/**
	 * 装载可装备物品列表
	 */
	private void fillEquipList(Fighter pFighter, int pSlot)
	{
		// singleGroups[pSlot] gives one code per slot: slot 0 collects {10}, slot 1 {11}, slot 2
		// {12}.
		cache.collectMarked(singleGroups[pSlot], equipList, -1);
		for(int i = 0; i < equipList.size(); i++)
		{
			Item equipItem = cache.getItem(((IntKey)equipList.elementAt(i)).value);
			short level	= equipItem.effects[1];
			// && binds before ||, so an entry is dropped when it has a nonzero requirement in
			// effects[1] that differs from the fighter's level, or when none are left. For
			// example, effects[1] of 0 fits any level, while 5 fits only a level-5 fighter.
			if(level != 0 && level != pFighter.level || equipItem.count == equipItem.state)
			{
				equipList.removeElementAt(i--);
			}
		}
		// The unequip entry always sits at index 0. That is why update treats a value of 0 on this
		// list as unequip and a positive value as a real item.
		equipList.insertElementAt(unequipItem, 0);
	}
	/**
	 * 装载目标列表
	 */
	private void loadTargetList(int pTarget)
	{
		// pTarget 0 lists every fighter, 1 only fighters not retreating, and 2 only retreating
		// ones, in party order. Each listed fighter has its mode reset to -1.
		targetList.removeAllElements();
		for(int i = 0; i < state.fighters.size(); i++)
		{
			Fighter checkFighter = (Fighter)state.fighters.elementAt(i);
			if(pTarget == 0 || pTarget == 1 && !checkFighter.retreating || pTarget == 2 && checkFighter.retreating)
			{
				checkFighter.mode	= -1;
				targetList.addElement(checkFighter);
			}
		}
	}
	/**
	 * 构造任务说明文字
	 */
	private void buildDescription()
	{
		StringBuffer buffer	= new StringBuffer();
		Vector dialogList	= state.log;
		// Walks the log from the last entry back to the first, writing "# " and kind-dependent
		// text, with "|" between entries but not after the final one. For example, an older kind-1
		// entry "A" followed by a newer kind-0 entry gives "# ???|# (A)". Entries of any other
		// kind contribute only "# ".
		for(int i = dialogList.size() - 1; i >= 0; i--)
		{
			GameState dialog	= (GameState)dialogList.elementAt(i);
			buffer.append("# ");
			switch(dialog.kind)
			{
				case 0:
					buffer.append("???");
					break;
				case 1:
					buffer.append('(');
					buffer.append(dialog.text);
					buffer.append(')');
					break;
				case 2:
					buffer.append('[');
					buffer.append(dialog.text);
					buffer.append(')');
					break;
			}
			if(i > 0)
			{
				buffer.append("|");
			}
		}
		descriptionText	= buffer.toString();
	}
	public final void update()
	{
		// No input is handled until state.ready is set, but frameCounter still advances every
		// frame.
		if(state.ready.isSet())
		{
			// type is the controller's event for this frame, while currentType, value and item
			// describe the level and entry at the cursor. The switch dispatches on that level, and
			// codes 2 and 3 of type are the ones acted on below.
			int type	= controller.currentType();
			int currentType	= controller.typeAt(controller.cursor);
			int value	= controller.valueAt(controller.cursor);
			Object item	= controller.itemAt(controller.cursor);
			switch(currentType)
			{
				case 0:
				{
					// On the main menu, a selection prepares the list that the chosen page shows:
					// value 2 fills the equip slots for selectedIndex, 3 the spells of
					// targetIndex, and 4 the current item category.
					if(type == 2)
					{
						switch(value)
						{
							case 2:
								fillEquipSlots((Fighter)state.fighters.elementAt(selectedIndex));
								break;
							case 3:
								loadSpellList((Fighter)state.fighters.elementAt(targetIndex));
								break;
							case 4:
								loadItemGroup(itemIndex);
								break;
						}
					}
					if(type == 3)
					{
						// Code 3 on the main menu leaves through changeScreen(4, 0).
						state.changeScreen(4, 0);
					}
				}
				break;
				case 1:
				{
					// 装备选项菜单
					boolean switched	= false;
					// Keys 3 and 1 step selectedIndex down or up through the party with
					// wraparound, so 0 wraps to size - 1. After a step, the keys are cleared and
					// the slots are rebuilt for the newly shown fighter.
					if(keys.isKeyDown(3))
					{
						if(--selectedIndex < 0)
						{
							selectedIndex	= state.fighters.size() - 1;
						}
						switched	= true;
					}
					else if(keys.isKeyDown(1))
					{
						if(++selectedIndex >= state.fighters.size())
						{
							selectedIndex	= 0;
						}
						switched	= true;
					}
					if(switched)
					{
						keys.clearKeys();
						fillEquipSlots((Fighter)state.fighters.elementAt(selectedIndex));
					}
					if(type == 2)
					{
						// equipSlot is kept because the candidate case and paintItemCompare read
						// it later.
						equipSlot	= value;
						fillEquipList((Fighter)state.fighters.elementAt(selectedIndex), equipSlot);
					}
				}
				break;
				case 2:
				{
					// 道具选项菜单
					boolean switched	= false;
					// Keys 3 and 1 step itemIndex through the four categories, 0 to 3, with the
					// same wraparound.
					if(keys.isKeyDown(3))
					{
						if(--itemIndex < 0)
						{
							itemIndex	= categoryGroups.length - 1;
						}
						switched	= true;
					}
					else if(keys.isKeyDown(1))
					{
						if(++itemIndex >= categoryGroups.length)
						{
							itemIndex	= 0;
						}
						switched	= true;
					}
					if(switched)
					{
						keys.clearKeys();
						// The cursor of this level is set back to 0 before the new category
						// replaces the list, so it does not keep a position past the end of a
						// shorter category.
						controller.setCursor(currentType, 0);
						loadItemGroup(itemIndex);
					}
					if(type == 2)
					{
						Item useItem	= (Item)item;
						// The next level is enabled only for odd kinds, and kind % 4 picks the
						// target pool: 2 or 3 lists retreating fighters, 0 or 1 active ones. For
						// example, kind 5 is odd and targets active fighters, while kind 6 is even
						// and targets retreating ones.
						controller.setEnabled(controller.cursor + 1, useItem.kind % 2 > 0);
						if(useItem.kind % 4 > 1)
						{
							loadTargetList(2);
						}
						else
						{
							loadTargetList(1);
						}
						// When no fighter qualifies, nextState is set to 1 instead of opening an
						// empty target list.
						if(targetList.size() < 1)
						{
							controller.nextState	= 1;
						}
					}
				}
				break;
				case 3:
				{
					// 技能选项菜单
					boolean switched	= false;
					// Keys 3 and 1 step targetIndex, the caster whose spells are listed, with the
					// same wraparound.
					if(keys.isKeyDown(3))
					{
						if(--targetIndex < 0)
						{
							targetIndex	= state.fighters.size() - 1;
						}
						switched	= true;
					}
					else if(keys.isKeyDown(1))
					{
						if(++targetIndex >= state.fighters.size())
						{
							targetIndex	= 0;
						}
						switched	= true;
					}
					if(switched)
					{
						keys.clearKeys();
						// The cursor is reset and the spell list rebuilt so that it matches the
						// new caster.
						controller.setCursor(currentType, 0);
						loadSpellList((Fighter)state.fighters.elementAt(targetIndex));
					}
					if(type == 2)
					{
						Item spell	= (Item)item;
						// Spells choose their targets with the same odd-kind and kind % 4 rules as
						// items.
						controller.setEnabled(controller.cursor + 1, spell.kind % 2 > 0);
						if(spell.kind % 4 > 1)
						{
							loadTargetList(2);
						}
						else
						{
							loadTargetList(1);
						}
						if(targetList.size() < 1)
						{
							controller.nextState	= 1;
						}
					}
				}
				break;
				case 4:
				{
					// The candidate list always acts on the fighter at selectedIndex.
					Fighter fighter	= (Fighter)state.fighters.elementAt(selectedIndex);
					if(type == 2)
					{
						Item selectItem	= (Item)item;
						// value > 0 is a real item, applied with useItem(item, true). Value 0 is
						// the unequip entry, which calls useItem with the current item and false
						// only when the slot holds an id above 0.
						if(value > 0)
						{
							fighter.useItem(selectItem, true);
						}
						else
						{
							if(fighter.itemUsage[equipSlot] > 0)
							{
								fighter.useItem(cache.getItem(fighter.itemUsage[equipSlot]), false);
							}
						}
						// The slots are refilled after any change, and also on code 3, so the slot
						// list shows the fighter's current equipment.
						fillEquipSlots(fighter);
						controller.nextState	= 1;
					}
					if(type == 3)
					{
						fillEquipSlots(fighter);
					}
				}
				break;
				case 5:
				{
					if(type == 2)
					{
						// The level at cursor - 1 tells whether the targets were opened from items
						// (type 2) or from spells, and its entry is the item or spell being used.
						int targetValue	= controller.typeAt(controller.cursor - 1);
						Item targetItem	= (Item)controller.itemAt(controller.cursor - 1);
						if(targetValue == 2)
						{
							// 使用道具
							if(targetItem.kind % 2 > 0)
							{
								// An odd kind applies to every fighter in targetList; an even kind
								// applies only to the highlighted fighter.
								for(int i = 0; i < targetList.size(); i++)
								{
									((Fighter)targetList.elementAt(i)).applyEffect(targetItem);
								}
							}
							else
							{
								((Fighter)item).applyEffect(targetItem);
							}
							// One unit is consumed through adjustMark(id, -1), then the category
							// is reloaded, so an item whose count now equals its state drops out
							// of the list.
							cache.adjustMark(targetItem.id, -1);
							loadItemGroup(itemIndex);
						}
						else
						{
							// For spells the caster is the fighter at targetIndex. setStat is
							// called on stat 5 with the negated cost effects[2] before the effect
							// is applied.
							Fighter fighter	= (Fighter)state.fighters.elementAt(targetIndex);
							fighter.setStat(5, 0, -targetItem.effects[2], false);
							if(targetItem.kind % 2 > 0)
							{
								for(int i = 0; i < targetList.size(); i++)
								{
									((Fighter)targetList.elementAt(i)).applySkill(fighter, targetItem);
								}
							}
							else
							{
								((Fighter)item).applySkill(fighter, targetItem);
							}
							// The spell list is reloaded so that the cost flags reflect the
							// caster's new stat 5.
							loadSpellList(fighter);
						}
						controller.nextState	= 1;
					}
				}
				break;
				case 6:
				{
					if(type == 2)
					{
						// Value 0 is the first confirm entry, "确定"; any other value sets nextState
						// to 1.
						if(value == 0)
						{
							// The main-menu entry below the confirm box decides what is confirmed:
							// value 5 loads a save, and any other value shows state.dialog.
							int menuValue	= controller.valueAt(controller.cursor - 1);
							if(menuValue == 5)
							{
								// 读档
								String saveText	= state.promptText(1, null);
								// A null from promptText does nothing. Otherwise the text is sent
								// as a command and a "reset" script is run.
								if(saveText != null)
								{
									state.sendCommand(-1, 0, saveText, null, true);
									state.runScript(new String[] { "reset" }, false);
								}
							}
							else
							{
								// 退出
								state.dialog.show();
							}
						}
						else
						{
							controller.nextState	= 1;
						}
					}
				}
				break;
				case 7:
					// Keys 3 and 1 cycle viewIndex through the party for the preview page,
					// clearing the keys after each step.
					if(keys.isKeyDown(3))
					{
						if(--viewIndex < 0)
						{
							viewIndex	= state.fighters.size() - 1;
						}
						keys.clearKeys();
					}
					else if(keys.isKeyDown(1))
					{
						if(++viewIndex >= state.fighters.size())
						{
							viewIndex	= 0;
						}
						keys.clearKeys();
					}
					break;
				case 8:
					// A scroll step starts only when scrollTimer is 0. Key 0 sets the direction to
					// +1 and key 2 to -1, and the timer then goes from 3 to 4 below;
					// paintDescription applies the step and drops the timer to 1. On the next
					// update a held key finds the timer at 1, falls to the else branch and the
					// timer resets to 0. So with one paint between updates, a held key moves one
					// line every other update.
					if(keys.isKeyDown(0) && scrollTimer == 0)
					{
						scrollDir	= 1;
						scrollTimer	= 3;
					}
					else if(keys.isKeyDown(2) && scrollTimer == 0)
					{
						scrollDir	= -1;
						scrollTimer	= 3;
					}
					else
					{
						scrollDir	= 0;
					}
					if(scrollDir != 0)
					{
						scrollTimer++;
						// redrawFrames is raised to 2 whenever a step is pending.
						redrawFrames	= 2;
					}
					else
					{
						scrollTimer	= 0;
					}
					if(type == 2)
					{
						// A selection on the quest page sets nextState to 1.
						controller.nextState	= 1;
					}
					break;
			}
		}
		frameCounter++;
	}
	public final void paint(Graphics g)
	{
		// 清空背景
		g.setClip(0, 0, 240, 320);
		// frameCounter % 52 - 52 runs from -52 up to -1, so the background offset repeats every 52
		// frames.
		Helpers.drawBackground(g, frameCounter % 52 - 52);
		// Translating by (32, 50) centres the 176 by 220 panel in the 240 by 320 clip, leaving 32
		// pixels on each side and 50 above and below. All controller drawing uses panel
		// coordinates until the translation is undone.
		g.translate(32, 50);
		// 绘制背景色
		g.setColor(0xB17A19);
		g.fillRect(0, 0, panelWidth, panelHeight);
		controller.paint(this, g);
		g.translate(-32, -50);
	}
	public final boolean paintState(Graphics g, int pIndex)
	{
		// Highlight is off only while the target (5) or confirm (6) level is drawn. The method
		// returns true only for levels 7 and 8; every other type, including unknown ones, returns
		// false.
		int type	= controller.typeAt(pIndex);
		if(type != 6 && type != 5)
		{
			controller.highlight	= true;
		}
		else
		{
			controller.highlight	= false;
		}
		if(type == 0)
		{
			// 队伍列表
			paintPlayerGrid(g);
			return false;
		}
		else if(type == 7)
		{
			// 角色预览
			paintPreview(g);
			return true;
		}
		else if(type == 1)
		{
			// 装备界面
			paintStats(g);
			return false;
		}
		else if(type == 3)
		{
			// 魔法界面
			paintTarget(g);
			return false;
		}
		else if(type == 2)
		{
			// 角色物品
			paintItemGrid(g);
			return false;
		}
		else if(type == 4)
		{
			// 装备对比
			paintItemCompare(g, pIndex);
			return false;
		}
		else if(type == 8)
		{
			paintDescription(g);
			return true;
		}
		return false;
	}
	/**
	 * 绘制角色列表
	 */
	private void paintPlayerGrid(Graphics g)
	{
		// Party rows are 70 pixels tall starting at y 6, so the third fighter starts at y 146.
		// Divider lines are drawn under the first two rows only.
		MenuController.drawBox(g, 139, 2, 33, 154, 0);
		MenuController.drawBoxEdge(g, 139, 2, 33, 154, 0, 1);
		MenuController.drawBox(g, 4, 2, 127, panelHeight - 5, 0);
		MenuController.drawBoxEdge(g, 4, 2, 127, panelHeight - 5, 0);
		// 绘制角色信息
		for(int i = 0; i < state.fighters.size(); i++)
		{
			Fighter fighter	= (Fighter)state.fighters.elementAt(i);
			int yPos	= i * 70 + 6;
			Sprite sprite	= cache.getSprite("faceback");
			sprite.draw(g, 4, yPos);
			Sprite portrait	= PortraitLoader.get(fighter.fighterId);
			portrait.draw(g, 4, yPos + 4);
			cache.getSprite("mainback").draw(g, 62, yPos + 4);
			Sprite labelSprite	= cache.getSprite("mainflag");
			labelSprite.draw(g, 0, 64, yPos + 1);
			labelSprite.draw(g, 1, 64, yPos + 12);
			Sprite numberSprite	= cache.getSprite("menunumber");
			Helpers.drawNumber(fighter.getStat(0, 0), 0, numberSprite, g, 82, yPos + 2);
			// The second figure is stat 1 at index 0 minus stat 1 at index 4, the same pairing
			// paintPreview shows.
			Helpers.drawNumber(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, numberSprite, g, 89, yPos + 13);
			Sprite barSprite	= cache.getSprite("statebar");
			barSprite.draw(g, 0, 64, yPos + 36);
			barSprite.draw(g, 1, 64, yPos + 53);
			Helpers.drawBar(fighter, true, g, 76, yPos + 38, 50, 2);
			Helpers.drawBar(fighter, false, g, 76, yPos + 55, 50, 2);
			Sprite smallNumberSprite	= cache.getSprite("statenum");
			Helpers.drawStatNumber(fighter, true, false, g, smallNumberSprite, 88, yPos + 27);
			Helpers.drawStatNumber(fighter, false, false, g, smallNumberSprite, 88, yPos + 44);
			if(i < 2)
			{
				g.setColor(0x7F5B29);
				g.drawLine(3, yPos + 70 - 3, 131, yPos + 70 - 3);
			}
		}
		cache.getSprite("gold").draw(g, 137, panelHeight - 22);
		Sprite numberSprite	= cache.getSprite("statenum");
		Helpers.drawNumber(state.gold, 2, numberSprite, g, 173, panelHeight - 14);
		// The clip is put back to the whole panel after the party grid is drawn.
		g.setClip(0, 0, panelWidth, panelHeight);
	}
	/**
	 * 绘制角色属性预览
	 */
	private void paintPreview(Graphics g)
	{
		MenuController.drawBox(g, 4, 2, panelWidth - 8, panelHeight - 5, 0);
		// 角色数值背景
		g.setColor(0xECB354);
		Helpers.drawPanel(g, 76, 7, 91, 63);
		// 说明背景
		Helpers.drawPanel(g, 8, 76, panelWidth - 17, panelHeight - 76 - 8);
		Fighter viewFighter	= (Fighter)state.fighters.elementAt(viewIndex);
		// 绘制角色信息
		Sprite sprite	= cache.getSprite("faceback");
		sprite.draw(g, 11, 8);
		Sprite portrait	= PortraitLoader.get(viewFighter.fighterId);
		portrait.draw(g, 11, 12);
		Sprite pSprite	= cache.getSprite("menuselect");
		// shakeOffset cycles through 0, 1 and 2, holding each value for three frames, and the two
		// cursors move apart by that amount in opposite directions.
		int shakeOffset	= frameCounter / 3 % 3;
		pSprite.draw(g, 0, 6 - shakeOffset, 35);
		pSprite.draw(g, 1, 66 + shakeOffset, 35);
		Helpers.drawText("姓名", 100, 0, 1, g, 82, 15);
		Helpers.drawText(viewFighter.name, 100, 0, 1, g, 122, 15);
		Sprite numberSprite	= cache.getSprite("mainflag");
		numberSprite.draw(g, 0, 82, 39);
		numberSprite.draw(g, 1, 82, 53);
		numberSprite	= cache.getSprite("menunumber");
		Helpers.drawNumber(viewFighter.getStat(0, 0), 0, numberSprite, g, 100, 40);
		Helpers.drawNumber(viewFighter.getStat(1, 0) - viewFighter.getStat(1, 4), 0, numberSprite, g, 107, 54);
		MenuController.drawBoxEdge(g, 4, 2, panelWidth - 8, panelHeight - 5, 0, 2);
		Sprite statePSprite	= cache.getSprite("menuflag");
		Sprite stateSprite	= cache.getSprite("property");
		Sprite stateNumberSprite	= cache.getSprite("statenum");
		int yPos	= 80;
		// Seven rows, 17 pixels apart from y 80. Rows 0 and 1 use drawStatNumber, and rows 2 to 6
		// show stats 6 to 10 at index 3 (i + 4).
		for(int i = 0; i < 7; i++)
		{
			statePSprite.draw(g, i, 14, yPos + 1);
			stateSprite.draw(g, i, 38, yPos + 2);
			switch(i)
			{
				case 0:
					Helpers.drawStatNumber(viewFighter, true, false, g, stateNumberSprite, 84, yPos + 5);
					break;
				case 1:
					Helpers.drawStatNumber(viewFighter, false, false, g, stateNumberSprite, 84, yPos + 5);
					break;
				default:
					Helpers.drawNumber(viewFighter.getStat(i + 4, 3), 0, stateNumberSprite, g, 84, yPos + 5);
					break;
			}
			yPos += 17;
		}
	}
	/**
	 * 绘制装备物品对比
	 */
	private void paintItemCompare(Graphics g, int pCursor)
	{
		controller.columnX	= 80;
		// 外框
		MenuController.drawBox(g, 4, 2, panelWidth - 8, panelHeight - 5, 0);
		g.setColor(0xECB354);
		// 角色信息
		Helpers.drawPanel(g, 76, 7, 91, 63);
		// 角色数值背景
		Helpers.drawPanel(g, 8, 76, panelWidth - 17, panelHeight - 76 - 8);
		Fighter compareFighter	= (Fighter)state.fighters.elementAt(selectedIndex);
		Item currentItem	= cache.getItem(compareFighter.itemUsage[equipSlot]);
		int equipIndex;
		// Both arrays are cleared and refilled on every paint. effects is read in triples from
		// index 3: effects[k] is a stat index below 19 and effects[k + 2] its bonus. For example,
		// effects[3] = 6 with effects[5] = 12 stores 12 at index 6.
		for(int i = 0; i < currentStats.length; i++)
		{
			currentStats[i]	= 0;
		}
		short[] property;
		if(currentItem != null)
		{
			property	= currentItem.effects;
			for(equipIndex = 3; property != null && equipIndex < property.length; equipIndex += 3)
			{
				currentStats[property[equipIndex]]	= property[equipIndex + 2];
			}
		}
		// For the unequip entry, effects has a single element, so its loop never runs and every
		// compared value stays 0.
		Item equipItem	= (Item)controller.itemAt(pCursor);
		for(int i = 0; i < compareStats.length; i++)
		{
			compareStats[i]	= 0;
		}
		if(equipItem != null)
		{
			property	= equipItem.effects;
			for(equipIndex = 3; property != null && equipIndex < property.length; equipIndex += 3)
			{
				compareStats[property[equipIndex]]	= property[equipIndex + 2];
			}
		}
		// 绘制角色信息
		Sprite faceSprite	= cache.getSprite("faceback");
		faceSprite.draw(g, 11, 8);
		Sprite portrait	= PortraitLoader.get(compareFighter.fighterId);
		portrait.draw(g, 11, 12);
		Sprite arrowSprite	= cache.getSprite("udarrow");
		Sprite stateSprite	= cache.getSprite("menuflag");
		Sprite stateNumberSprite	= cache.getSprite("statenum");
		int yPos	= 7;
		int xPos;
		int diffType;
		for(int i = 0; i < 7; i++)
		{
			// Two columns sit at x 80 and 122, and y advances 16 after each odd i. i 0 and 1 map
			// to stats 2 and 4 (i * 2 + 2), and i 2 to 6 map to stats 6 to 10 (i + 4), the same as
			// paintStats.
			xPos	= i % 2 == 0 ? 80 : 122;
			stateSprite.draw(g, i, xPos, yPos);
			diffType	= 0;
			if(i > 1)
			{
				Helpers.drawNumber(compareFighter.getStat(i + 4, 3), 0, stateNumberSprite, g, xPos + 18, yPos + 5);
				// diffType 2 (equal) draws no arrow, 1 means the current bonus exceeds the
				// candidate's, and 0 otherwise. For example, current 8 against candidate 12 draws
				// frame 0.
				if(currentStats[i + 4] == compareStats[i + 4])
				{
					diffType	= 2;
				}
				if(currentStats[i + 4] > compareStats[i + 4])
				{
					diffType	= 1;
				}
			}
			else
			{
				Helpers.drawNumber(compareFighter.getStat(i * 2 + 2, 3), 0, stateNumberSprite, g, xPos + 18, yPos + 5);
				if(currentStats[i * 2 + 2] == compareStats[i * 2 + 2])
				{
					diffType	= 2;
				}
				if(currentStats[i * 2 + 2] > compareStats[i * 2 + 2])
				{
					diffType	= 1;
				}
			}
			if(diffType < 2)
			{
				// The arrows bob by one pixel, switching every four frames.
				int shakeOffset	= frameCounter / 4 % 2;
				arrowSprite.draw(g, diffType, xPos + 35, yPos + 4 + shakeOffset);
			}
			if(i % 2 == 1)
			{
				yPos += 16;
			}
		}
		// 分割线
		g.setColor(0xC18624);
		g.drawLine(5, 139 + 20, panelWidth - 9, 139 + 20);
		g.drawLine(5, 140 + 20, panelWidth - 9, 140 + 20);
		MenuController.drawBoxEdge(g, 4, 2, panelWidth - 8, panelHeight - 5, 0, 2);
	}
	/**
	 * 绘制魔法界面的施法角色
	 */
	private void paintTarget(Graphics g)
	{
		// Shows the caster at targetIndex with both bars and stat numbers above the spell list.
		controller.columnX	= 81;
		// 外框
		MenuController.drawBox(g, 4, 2, panelWidth - 8, panelHeight - 5, 0);
		g.setColor(0xECB354);
		// 角色信息
		Helpers.drawPanel(g, 76, 7, 91, 63);
		// 角色数值背景
		Helpers.drawPanel(g, 8, 76, panelWidth - 17, panelHeight - 76 - 8);
		Fighter selectFighter	= (Fighter)state.fighters.elementAt(targetIndex);
		// 绘制角色信息
		Sprite sprite	= cache.getSprite("faceback");
		sprite.draw(g, 11, 8);
		Sprite portrait	= PortraitLoader.get(selectFighter.fighterId);
		portrait.draw(g, 11, 12);
		Sprite pSprite	= cache.getSprite("menuselect");
		int shakeOffset	= frameCounter / 3 % 3;
		pSprite.draw(g, 0, 6 - shakeOffset, 35);
		pSprite.draw(g, 1, 66 + shakeOffset, 35);
		Helpers.drawText("姓名", 100, 0, 1, g, 82, 13);
		Helpers.drawText(selectFighter.name, 100, 0, 1, g, 122, 13);
		Sprite barSprite	= cache.getSprite("statebar");
		barSprite.draw(g, 0, 90, 44);
		barSprite.draw(g, 1, 90, 61);
		Helpers.drawBar(selectFighter, true, g, 102, 46, 50, 2);
		Helpers.drawBar(selectFighter, false, g, 102, 63, 50, 2);
		Sprite smallNumberSprite	= cache.getSprite("statenum");
		Helpers.drawStatNumber(selectFighter, true, false, g, smallNumberSprite, 114, 35);
		Helpers.drawStatNumber(selectFighter, false, false, g, smallNumberSprite, 114, 52);
		// 分割线
		g.setColor(0xC18624);
		g.drawLine(5, 159, panelWidth - 9, 159);
		g.drawLine(5, 160, panelWidth - 9, 160);
		MenuController.drawBoxEdge(g, 4, 2, panelWidth - 8, panelHeight - 5, 0, 2);
	}
	/**
	 * 绘制物品
	 */
	private void paintItemGrid(Graphics g)
	{
		// Four category tabs, 40 pixels wide from x 7; the selected tab gets the lighter panel, so
		// itemIndex 2 sits at x 87.
		controller.columnX	= 65;
		MenuController.drawBox(g, 4, 2, panelWidth - 8, 47, 0);
		MenuController.drawBox(g, 4, 54, panelWidth - 8, panelHeight - 57, 0);
		MenuController.drawBoxEdge(g, 4, 54, panelWidth - 8, panelHeight - 57, 0);
		g.setColor(0xECB354);
		Helpers.drawPanel(g, 8, 60, panelWidth - 17, panelHeight - 60 - 8);
		Sprite sprite	= cache.getSprite("itemface");
		int xPos;
		for(int i = 0; i < categoryGroups.length; i++)
		{
			xPos	= 7 + i * 40;
			if(i == itemIndex)
			{
				g.setColor(0xECB354);
				Helpers.drawPanel(g, xPos, 6, 40, 39);
			}
			sprite.draw(g, i, xPos + 4, 8);
			g.setClip(0, 0, panelWidth, panelHeight);
		}
		MenuController.drawBoxEdge(g, 4, 2, panelWidth - 8, 47, 0, 1);
		g.setColor(0xC18624);
		g.drawLine(5, 139 + 6, panelWidth - 9, 139 + 6);
		g.drawLine(5, 140 + 6, panelWidth - 9, 140 + 6);
	}
	/**
	 * 绘制属性
	 */
	private void paintStats(Graphics g)
	{
		controller.columnX	= 80;
		// 外框
		MenuController.drawBox(g, 4, 2, panelWidth - 8, panelHeight - 5, 0);
		g.setColor(0xECB354);
		// 角色信息
		Helpers.drawPanel(g, 76, 7, 91, 63);
		// 角色数值背景
		Helpers.drawPanel(g, 8, 76, panelWidth - 17, panelHeight - 76 - 8);
		Fighter statsFighter	= (Fighter)state.fighters.elementAt(selectedIndex);
		// 绘制角色信息
		Sprite sprite	= cache.getSprite("faceback");
		sprite.draw(g, 11, 8);
		Sprite portrait	= PortraitLoader.get(statsFighter.fighterId);
		portrait.draw(g, 11, 12);
		Sprite pSprite	= cache.getSprite("menuselect");
		int shakeOffset	= frameCounter / 3 % 3;
		pSprite.draw(g, 0, 6 - shakeOffset, 35);
		pSprite.draw(g, 1, 66 + shakeOffset, 35);
		Sprite stateSprite	= cache.getSprite("menuflag");
		Sprite numberSprite	= cache.getSprite("statenum");
		int xPos;
		int yPos	= 7;
		for(int i = 0; i < 7; i++)
		{
			xPos	= i % 2 == 0 ? 80 : 122;
			stateSprite.draw(g, i, xPos, yPos);
			if(i > 1)
			{
				Helpers.drawNumber(statsFighter.getStat(i + 4, 3), 0, numberSprite, g, xPos + 18, yPos + 5);
			}
			else
			{
				Helpers.drawNumber(statsFighter.getStat(i * 2 + 2, 3), 0, numberSprite, g, xPos + 18, yPos + 5);
			}
			if(i % 2 == 1)
			{
				yPos += 16;
			}
		}
		// 分割线
		g.setColor(0xC18624);
		g.drawLine(5, 139 + 20, panelWidth - 9, 139 + 20);
		g.drawLine(5, 140 + 20, panelWidth - 9, 140 + 20);
		MenuController.drawBoxEdge(g, 4, 2, panelWidth - 8, panelHeight - 5, 0, 2);
	}
	/**
	 * 绘制任务说明与滚动条
	 */
	private void paintDescription(Graphics g)
	{
		controller.columnX	+= 96;
		int xPos	= controller.margin + 6;
		int yPos	= controller.margin + 2;
		// With margin 5, the box is 159 by 208 pixels and holds 208 / 19 = 10 lines.
		int boxWidth	= panelWidth - 7 - controller.margin * 2;
		int boxHeight	= panelHeight - yPos - controller.margin;
		int scrollBarX	= xPos + boxWidth + 2;
		int lines	= boxHeight / 19;
		// 每帧都完整重绘
		redrawFrames	= 1;
		int lineCount;
		if(redrawFrames == 1)
		{
			g.setClip(0, 0, panelWidth, panelHeight);
			g.setColor(0);
			g.fillRect(0, 0, panelWidth, panelHeight);
			MenuController.drawBox(g, 4, 2, panelWidth - 8, panelHeight - 5, 0);
			// drawText returns the line count of the whole text, which becomes lineCount for the
			// scroll limits and the bar, while -scrollOffset is passed as its start.
			lineCount	= Helpers.drawText(descriptionText, boxWidth - 4, -scrollOffset, 11, g, xPos, yPos + 1);
		}
		else
		{
			lineCount	= Helpers.drawText(descriptionText, boxWidth - 4, 99, 11, g, xPos, yPos + 1);
		}
		if(scrollTimer > 3)
		{
			scrollOffset	+= scrollDir;
			// scrollOffset stays between lines - lineCount and 0. With 25 lines and 10 visible it
			// ranges from -15 to 0, and text shorter than the box stays at 0.
			if(scrollOffset < lines - lineCount)
			{
				scrollOffset	= lines - lineCount;
			}
			if(scrollOffset > 0)
			{
				scrollOffset	= 0;
			}
			scrollTimer	= 1;
		}
		if(redrawFrames == 1)
		{
			// 绘制滚动条
			g.setClip(0, 0, panelWidth, panelHeight);
			g.setColor(0x666666);
			g.fillRect(scrollBarX - 5, yPos, 3, boxHeight);
			g.setColor(0xAAAAAA);
			// Position and length scale the hidden and visible lines to the box height. At offset
			// -15 with 25 lines, pos is 124 and length 83; since 207 is within 2 pixels of 208,
			// length snaps to 84 so the bar reaches the bottom.
			int pos	= -scrollOffset * boxHeight / lineCount;
			int length	= lines * boxHeight / lineCount;
			if(Math.abs(pos + length - boxHeight) < 2)
			{
				length	= boxHeight - pos;
			}
			if(length > boxHeight)
			{
				length	= boxHeight;
			}
			g.fillRect(scrollBarX - 5, yPos + pos, 3, length);
		}
		MenuController.drawBoxEdge(g, 4, 2, panelWidth - 8, panelHeight - 5, 0);
		if(redrawFrames > 0)
		{
			redrawFrames--;
		}
	}
	/**
	 * Draws whole rows for levels 0 and 1 and returns true for them, false for anything else.
	 */
	public final boolean paint(Graphics g, int pIndex, Object pItem, int pValue, int pX, int pY)
	{
		int type	= controller.typeAt(pIndex);
		if(type == 0)
		{
			// 绘制菜单名
			Sprite sprite	= cache.getSprite("mainfont");
			// Main-menu rows are drawn as frame pValue of the mainfont sprite rather than as text.
			sprite.draw(g, pValue, pX - 1, pY + 1);
			g.setClip(0, 0, panelWidth, panelHeight);
			return true;
		}
		else if(type == 1)
		{
			// 绘制装备情况
			Item item	= (Item)pItem;
			// pValue selects one of three slot labels, so it must stay within 0 to 2. effects[0]
			// picks the frame of the "itemicon" sprite, and emptyItem gets only its blank name.
			Helpers.drawText(slotLabels[pValue], 100, 0, 1, g, pX, pY);
			g.setColor(0xFFFFFF);
			if(item != emptyItem)
			{
				Sprite sprite	= cache.getSprite("itemicon");
				sprite.draw(g, item.effects[0], pX + 60 - 18, pY + 1);
				g.setClip(0, 0, panelWidth, panelHeight);
			}
			Helpers.drawText(item.name, 100, 0, 1, g, pX + 60, pY);
			return true;
		}
		return false;
	}
	/**
	 * Adds the right-aligned figure to rows of levels 2 to 4, at menuWidth - indent - 6 from the
	 * row start, and two bars to target rows.
	 */
	public final void paint(Graphics g, int pIndex, Object pItem, int pX, int pY)
	{
		int type	= controller.typeAt(pIndex);
		if(type == 2 || type == 3 || type == 4)
		{
			// 物品/魔法/装备
			Item item	= (Item)pItem;
			int count	= item.count - item.state;
			int rightX	= controller.menuWidth - controller.indent - 6;
			if(type == 2 || type == 4)
			{
				// The unequip entry is recognised by its name and gets no count.
				if(item.name.equals("卸下当前的装备"))
				{
					return;
				}
				Helpers.drawValue(count, false, 2, g, pX + rightX, pY);
			}
			else
			{
				// Spell rows show their cost, effects[2], instead of a count.
				Helpers.drawValue(item.effects[2], false, 2, g, pX + rightX, pY);
			}
		}
		else if(type == 5)
		{
			Fighter fighter	= (Fighter)pItem;
			Sprite sprite	= cache.getSprite("statebar");
			// Target rows shift the bars 38 pixels right, past the fighter's name.
			pX	+= 38;
			sprite.draw(g, 0, pX, pY + 1);
			sprite.draw(g, 1, pX, pY + 9);
			Helpers.drawBar(fighter, true, g, pX + 12, pY + 4, 50, 2);
			Helpers.drawBar(fighter, false, g, pX + 12, pY + 12, 50, 2);
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, panelWidth, panelHeight);
		}
		return;
	}
	public final boolean isSelectable(int pIndex)
	{
		// 判断能否选择
		int cursorType	= controller.typeAt(controller.cursor);
		int type	= controller.typeAt(pIndex);
		// Besides the cursor's own level, the item and spell lists stay selectable while the
		// target level is at the cursor, and the main menu stays selectable while the confirm box
		// is.
		if((type == 2 || type == 3) && cursorType == 5)
		{
			return true;
		}
		else if(type == 0 && cursorType == 6)
		{
			return true;
		}
		if(pIndex == controller.cursor)
		{
			return true;
		}
		return false;
	}
}
