/*
 * Shows the signed-in user's contacts in an expandable list, one row per contact group, with each
 * group's contacts read from ContactGroupDao the first time it is expanded. onService builds the
 * presenter, the DAO and the adapter, so menus and dialogs depend on it having run. Context menus
 * on group and contact rows open dialogs that add, rename or delete groups and move or delete
 * contacts. Each dialog writes through the DAO first and changes the adapter only on success, then
 * calls notifyDataSetChanged. The presenter reports contact changes through the Display callbacks,
 * which apply them on the UI thread.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.R;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.presenter.ContactListPresenter;
import com.lanbetra.android.chat.sqllinte1.dao.ContactGroupDao;
import com.lanbetra.android.chat.sqllinte1.domain.ContactGroup;
import com.lanbetra.android.chat.util.ActivityUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the presenter's Display, so the presenter can add or remove contact rows and report
 * errors through this activity.
 */
public class ContactsListActivity extends SuleExpandableListActivity implements
		ContactListPresenter.Display {
	private ContactListPresenter presenter;

	private Button addContactButton;
	private Button searchButton;

	/**
	 * Set in onService. Its group list is the same object the selection dialogs read, so their
	 * item indexes line up with group positions.
	 */
	private ContactListAdapter2 adapter;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog. The activity keeps each dialog made
	 * this way and shows the same instance again.
	 */
	private final int ADD_CONTACT_GROUP_DIALOG = 1;
	private final int DEL_CONTACT_GROUP_DIALOG = 2;

	/**
	 * Set in onService and used by every dialog that reads or writes groups.
	 */
	private ContactGroupDao contactGroupDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contacts);

		addContactButton = (Button) findViewById(R.id.button_add_contact);
		searchButton = (Button) findViewById(R.id.button_search);

		// Registers this activity in the shared list. onBackButtonDown, onStop and onDestroy each
		// remove it again.
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onService() {
		// The presenter, DAO, adapter and button listeners are set here, after the service is
		// available, rather than in onCreate.
		presenter = factory.getContactListPresenter();
		presenter.bindDisplay(this);

		contactGroupDao = ContactGroupDao.GetDao(getApplicationContext());
		List<ContactGroup> groups = contactGroupDao.findAllGroup();
		// A null result becomes an empty list, because the adapter constructor iterates the list
		// it is given.
		if (groups == null) {
			groups = new ArrayList<ContactGroup>();
		}
		adapter = new ContactListAdapter2(getApplicationContext(), groups);
		setListAdapter(adapter);

		// Expanding the first group runs onGroupExpand for it, which loads that group's contacts,
		// so the first group opens already filled.
		getExpandableListView().expandGroup(0);
		registerForContextMenu(getExpandableListView());

		addContactButton.setOnClickListener(onButtonClickListener);
		searchButton.setOnClickListener(onButtonClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The toolbar is prepared on every resume, with the recent, contacts and settings entries
		// in that order.
		addBottomToolBar();
	}

	private void addBottomToolBar() {
		List<Integer> bottomBarIds = new ArrayList<Integer>();
		bottomBarIds.add(R.id.bottom_bar_recent_contact);
		bottomBarIds.add(R.id.bottom_bar_mycontacts);
		bottomBarIds.add(R.id.bottom_bar_setting);
		prepareBottomButtons(bottomBarIds);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs only the first time each id is shown. Later showDialog calls reuse the dialog,
		// which is why the add dialog clears its text field itself.
		Dialog d = null;
		switch (id) {
		case ADD_CONTACT_GROUP_DIALOG:
			d = createAddContactGroupDialog();
			break;
		case DEL_CONTACT_GROUP_DIALOG:
			d = createDelContactGroupDialog();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	private Dialog createAddContactGroupDialog() {
		final View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.add_contact_group_dialog, null);
		final TextView nameTextView = (TextView) textEntryView
				.findViewById(R.id.add_contact_group_dialog_name);
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon48x48)
				.setTitle(R.string.add_contact_group_dialog_title_label)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									// The dialog's superclass field "mShowing" is set by
									// reflection. false keeps the dialog on screen after this
									// button press, so the user can correct the input. true lets
									// the normal dismissal close it.
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									String nameText = null;
									if (nameTextView.getText() != null) {
										nameText = nameTextView.getText()
												.toString().trim();
									}

									// An empty or all-blank name keeps the dialog open and asks
									// for a name.
									if (nameText == null
											|| "".equals(nameText)) {
										field.set(dialog, false);
										ActivityUtil.alert(getApplicationContext(), getString(R.string.input_group_name),null);
									} else if (nameText.length() > 35) {
										field.set(dialog, false);
										ActivityUtil.alert(getApplicationContext(), getString(R.string.input_group_name_length_error), null);
									} else {
										// Uniqueness is checked by the DAO's name lookup. A match
										// keeps the dialog open and shows a toast naming the
										// duplicate.
										ContactGroup tempGroup = contactGroupDao.getContactGroupByGroupName(nameText);
										if (tempGroup != null) {
											field.set(dialog, false);
											Toast.makeText(
													getApplicationContext(),
													getString(R.string.group_name_isexist,nameText),
													Toast.LENGTH_SHORT).show();
										} else {
											// The field is cleared before saving because this
											// cached dialog shows the same view the next time it
											// opens.
											nameTextView.setText("");
											ContactGroup cg = new ContactGroup();
											cg.setName(nameText);
											cg.setSort(2);
											// The returned row id is narrowed to int. Only a
											// positive value counts as saved, and it becomes the
											// group's id before the group enters the adapter.
											int id = (int) contactGroupDao.save(cg);
											if(id > 0) {
												cg.setId(id);
												// addContactGroup re-sorts the groups by id, so the
												// new group takes its place in id order rather than
												// going to the end.
												adapter.addContactGroup(cg);
												adapter.notifyDataSetChanged();
												field.set(dialog, true);
											} else {
												ActivityUtil.alert(getApplicationContext(),
														getString(R.string.add_group_error), null);
											}
										}
									}
								} catch (Exception e) {
									// Any failure, including the reflection lookup, is only
									// printed. No alert is shown.
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									// Cancel clears the name for the next showing and sets the
									// flag so the dialog can close.
									nameTextView.setText("");
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create();
	}

	/**
	 * Builds a new dialog each time, rather than a cached one, so the list shows the groups as
	 * they are now.
	 */
	private void showSelectGroupsDialog(final int groupPos, final int childPos) {
		createSelectGroupsDialog(groupPos, childPos).show();
	}

	private Dialog createSelectGroupsDialog(final int groupPos,
			final int childPos) {
		// Get Groups for Dialog
		final List<ContactGroup> groups = adapter.getContactGroups();
		// One item per group plus a final "add new group" item. With 3 groups there are 4 items,
		// and index 3 opens the add dialog.
		final CharSequence[] items = new CharSequence[groups.size() + 1];
		for (int i = 0; i < items.length - 1; i++) {
			items[i] = groups.get(i).getName();
		}
		items[items.length - 1] = getString(R.string.add_new_group);

		return new AlertDialog.Builder(this)
				.setTitle(R.string.select_groups_dialog_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The last index never refers to a group. Every other index maps directly
						// to groups.get(which).
						if (which == items.length - 1) {
							showDialog(ADD_CONTACT_GROUP_DIALOG);
						} else {
							boolean isSuccess = false;
							try {
								// The positions were captured when the context menu opened, and
								// they refer to the list as it was then.
								Contact contact = adapter.getContact(groupPos,
										childPos);
								if (contact != null) {
									ContactGroup cg = groups.get(which);
									// The DAO moves the contact for the current session user to
									// the chosen group's id. The returned count must be positive
									// before the adapter is changed.
									int count = contactGroupDao
											.updateContactGroup(session.getUsername(), contact.getUsername(), cg.getId());
									if (count > 0) {
										// Remove the contact before adding it, because positions
										// refer to the layout before the move. A group whose
										// contacts are not loaded yet loads them now, the moved
										// one with them.
										adapter.removeContact(groupPos,
												childPos);
										// An empty target list means that group was never loaded.
										// Loading it from the DAO picks up the moved contact,
										// while adding it as well would show it twice.
										LinkedList<Contact> target = adapter.getContactList(cg);
										if (target != null && target.isEmpty()) {
											// which can serve as a group position because the
											// dialog items were built in the adapter's group
											// order.
											onGroupExpand(which);
										} else {
											adapter.addContact(cg, contact);
										}
										adapter.notifyDataSetChanged();
										isSuccess = true;
									}
								}
							} finally {
								// Runs whether or not the move succeeded. A missing contact, a
								// zero count or an exception all lead to the error alert, and the
								// dialog is always cancelled.
								if (!isSuccess) {
									ActivityUtil.alert(
											ContactsListActivity.this,
											getString(R.string.operation_error),
											null);
								}
								dialog.cancel();
							}
						}
					}
				}).create();

	}

	/**
	 * Lists every group with its sort value in an editable field. Tapping an item sets the showing
	 * flag to false, so the dialog stays open. Cancel sets it to true so the dialog can close.
	 */
	private Dialog createUpdGroupSortDialog() {
		final List<ContactGroup> groups = adapter.getContactGroups();
		UpdGroupSortAdapter groupAdapter = new UpdGroupSortAdapter(this, groups);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.select_groups_dialog_title)
				.setAdapter(groupAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create();

	}

	/**
	 * Built anew on each call for the group at groupPos, reusing the add-group layout, so the
	 * input field starts empty every time.
	 */
	private Dialog createRenameGroupDialog(final int groupPos) {
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View convertView = factory.inflate(
				R.layout.add_contact_group_dialog, null);
		AlertDialog.Builder b = new AlertDialog.Builder(this).setIcon(R.drawable.icon48x48)
				.setTitle(R.string.rename_group_title).setView(convertView);
		b.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							// Setting the flag to true lets the dialog close on cancel.
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		b.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							String inputNewGroupName = ((EditText) convertView
									.findViewById(R.id.add_contact_group_dialog_name))
									.getText().toString().trim();
							// A blank entry keeps the dialog open and shows no message.
							if(TextUtils.isEmpty(inputNewGroupName.trim())) {
								field.set(dialog, false);
								return;
							}
							// The trimmed name is checked for length, as a new group's, and for
							// uniqueness, and stored.
							if(inputNewGroupName.length() > 35) {
								field.set(dialog, false);
								ActivityUtil.alert(getApplicationContext(), getString(R.string.input_group_name_length_error), null);
								return;
							}
							ContactGroup group = contactGroupDao.getContactGroupByGroupName(inputNewGroupName.trim());
							if(group != null) {
								field.set(dialog, false);
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.group_name_isexist,inputNewGroupName),
										Toast.LENGTH_SHORT).show();
								return;
							}
							
							// The group object already in the adapter is renamed in place after
							// the DAO succeeds, so the next redraw shows the new name without
							// reloading.
							ContactGroup old_group = adapter.getContactGroup(groupPos);
							boolean flag = contactGroupDao.updateGroupName(old_group.getId(), inputNewGroupName);
							if(flag) {
								old_group.setName(inputNewGroupName);
								adapter.notifyDataSetChanged();
								field.set(dialog, true);
							} else {
								// A DAO failure keeps the dialog open and shows an error toast, so
								// the user can retry or cancel.
								field.set(dialog, false);
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.operation_error),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							// Failures, including the reflection lookup, are only printed.
							e.printStackTrace();
						}
					}
				});
		return b.create();
	}

	/**
	 * Position of the group awaiting delete confirmation, or -1 when none is pending. The context
	 * menu sets it before showing the delete dialog, and both buttons reset it. While it is set,
	 * another delete request is refused.
	 */
	private int currentSelectedGroupPos = -1;

	/**
	 * 创建一个删除联系人组的对话框
	 */
	private Dialog createDelContactGroupDialog() {
		// The confirmation text is fixed. The target group comes from currentSelectedGroupPos,
		// because this cached dialog cannot take parameters.
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.warn_icon48x48)
				.setTitle(R.string.sule_warn)
				.setMessage(R.string.del_contact_group_dialog_content)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									if(currentSelectedGroupPos != -1) {
										ContactGroup cg = adapter.getContactGroup(currentSelectedGroupPos);
										// Groups with an id of 1 or lower are refused with the
										// delete error and are never passed to the DAO.
										if(cg != null && cg.getId() > 1) {
											if(contactGroupDao.delete(cg) > 0) {
												// After the stored row is deleted, the group's
												// loaded contacts move in memory to the group at
												// position 0. Each one is prepended, so [a, b]
												// arrives as b then a at the front.
												ContactGroup defaultGroup = adapter.getContactGroup(0);
												LinkedList<Contact> contacts = adapter.getContactList(cg);
												if(contacts != null) {
													for(Contact contact : contacts) {
														adapter.addContact(defaultGroup, contact);
													}
												}
												// The group and its contact list are removed only
												// after the contacts have been copied out.
												adapter.removeContactGroup(cg);
												adapter.notifyDataSetChanged();
											} else {
												ActivityUtil.alert(getApplicationContext(), getString(R.string.delete_error) , null);
											}
										} else {
											ActivityUtil.alert(getApplicationContext(), getString(R.string.delete_error) , null);
										}
									} else {
										ActivityUtil.alert(getApplicationContext(), getString(R.string.operation_error) , null);
									}
								} finally {
									// Reset in finally, so an exception still leaves no delete
									// pending.
									currentSelectedGroupPos = -1;
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancelling also clears the pending delete, so a later delete can
								// be started.
								currentSelectedGroupPos = -1;
							}
						}).create();
	}

	// 按钮点击监听
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		// Shared by both toolbar buttons and dispatched by view id. Search starts the activity's
		// search request, and add opens SearchRemoteContactActivity.
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.button_search:
				onSearchRequested();
				break;
			case R.id.button_add_contact:
				intent.setClass(ContactsListActivity.this,
						SearchRemoteContactActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The packed position holds both the row type and the indexes, and it decides which menu
		// to build.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			Contact contact = adapter.getContact(groupPos, childPos);
			menu.setHeaderTitle(contact.getNickName());
			// Item ids 1 and 2 must match the child branch of onContextItemSelected: 1 deletes the
			// contact, 2 moves it.
			menu.add(0, 1, 0, getString(R.string.delete_contact));
			menu.add(0, 2, 0, getString(R.string.move_contact_to_group));
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			menu.setHeaderTitle(getString(R.string.manage_group));
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			ContactGroup cg = adapter.getContactGroup(groupPos);
			// A group whose name equals the my_contacts string offers only "add new group". Any
			// other group can also be deleted (id 1) or renamed (id 3).
			if(!cg.getName().equals(getString(R.string.my_contacts))) {
				menu.add(0, 1, 0, getString(R.string.delete_this_group));
				menu.add(0, 3, 0, getString(R.string.rename));
			}
			menu.add(0, 2, 0, getString(R.string.add_new_group));
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The same packed position decides whether the item ids are read as contact actions or
		// group actions.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			switch (item.getItemId()) {
			// 删除好友
			case 1:
				onChildMenuDelContactItemClick(groupPos, childPos);
				break;
			// 移动好友到另一个组
			case 2:
				showSelectGroupsDialog(groupPos, childPos);
				break;
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPos = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			switch (item.getItemId()) {
			case 1:
				//弹出确认对话框
				if(currentSelectedGroupPos == -1) {
					currentSelectedGroupPos = groupPos;
						showDialog(DEL_CONTACT_GROUP_DIALOG);
				} else {
					ActivityUtil.alert(getApplicationContext(), getString(R.string.operation_error_and_try), null);
				}
				break;
			case 2:
				//增加组对话框处理
				showDialog(ADD_CONTACT_GROUP_DIALOG);
				break;
			case 3:
				createRenameGroupDialog(groupPos).show();
				break;
			}
			// Group actions report the item as handled. Contact actions are carried out and then
			// reach the final return false.
			return true;
		}

		return false;
	}

	/**
	 * The friend is removed from local storage first. Only if that succeeds is the presenter told,
	 * with the row positions, to remove it remotely.
	 */
	private void onChildMenuDelContactItemClick(int groupPos, int childPos) {
		Contact contact = adapter.getContact(groupPos, childPos);
		boolean flag = localDataAccess.removeFriendContact(session
				.getUsername(), contact.getUsername());
		if (flag) {
			//删除远程的资源
			presenter.onRemoveContactItemClicked(contact.getUsername(),groupPos, childPos);
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		ContactGroup cg = adapter.getContactGroup(groupPosition);
		LinkedList<Contact> contacts = adapter.getContactList(cg);
		if (contacts == null) {
			contacts = new LinkedList<Contact>();
		}
		if (contacts.size() <= 0) {
			// 显示该组下的联系人列表
			List<Contact> _temp_contacts = contactGroupDao.findContacts(session.getUsername(), cg
					.getId());
			if (_temp_contacts != null) {
				for (Contact contact : _temp_contacts) {
					contacts.add(contact);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Opens ProfileActivity with the contact's username, nickname, phone and network flag as
		// extras.
		Contact contact = adapter.getContact(groupPosition, childPosition);
		// 跳转到联系人详情页面
		Intent intent = new Intent();
		intent.putExtra("username", contact.getUsername());
		intent.putExtra("nickname", contact.getNickName());
		intent.putExtra("phone", contact.getPhone());
		intent.putExtra("net", contact.isNet());
		intent.setClass(this, ProfileActivity.class);
		startActivity(intent);
		return true;
	}

	@Override
	public void addContactItem(final Contact contact) {
		// 启动的时候通知添加好友一定是在first里面
		runOnUiThread(new Runnable() {
			public void run() {
				if (adapter.insertContactToFirst(contact)) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void addContactItems(List<Contact> contacts) {
	}

	@Override
	public void removeContactItem(int index) {
	}

	@Override
	public void removeContactItem(final int groupPos, final int childPos) {
		// Posted to the UI thread like addContactItem. Out-of-range positions leave the adapter
		// unchanged and skip the refresh.
		runOnUiThread(new Runnable() {
			public void run() {
				if (adapter.removeContact(groupPos, childPos)) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void clearItems() {
	}

	/* 设置菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The base menu is built first, and then ActivityUtil adds this screen's items and decides
		// the result.
		return ActivityUtil.OnCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.OnMenuItemClicked(this, item);
	}

	/* 返回按钮 */
	@Override
	protected void onBackButtonDown() {
		// Goes to the home screen, finishes this activity and unregisters it from the shared
		// activity list.
		super.toHome();
		finish();
		ExitActivity.activitys.remove(this);
	}

	/* 全局按键事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		// 返回健
		case KeyEvent.KEYCODE_BACK:
			// Back is handled here and reported as consumed, so the default back handling does not
			// run as well.
			onBackButtonDown();
			b = true;
			break;
		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The activity finishes whenever it stops, so leaving the screen ends it and the next
		// visit builds it again.
		finish();
		ExitActivity.activitys.remove(this);
	}

	/**
	 * Keeps groups in list order for positions and each group's contacts in a map keyed by the
	 * group object. Row ids are plain positions.
	 */
	private class ContactListAdapter2 extends BaseExpandableListAdapter {

		private final Map<ContactGroup, LinkedList<Contact>> children = new HashMap<ContactGroup, LinkedList<Contact>>();

		private List<ContactGroup> groups;
		private Context context;
		private LayoutInflater mInflater;

		public ContactListAdapter2(Context context, List<ContactGroup> groups) {
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.groups = groups;
			// Every starting group gets an empty list. Empty is what onGroupExpand takes to mean
			// "not loaded yet".
			for (ContactGroup group : groups) {
				children.put(group, new LinkedList<Contact>());
			}
		}

		public Object getChild(int groupPosition, int childPosition) {
			return getContact(groupPosition, childPosition);
		}
		
		public Contact getContact(int groupPosition, int childPosition) {
			ContactGroup cg = groups.get(groupPosition);
			LinkedList<Contact> contacts = children.get(cg);
			// A group with no entry in the map gives null. A child index past the end makes
			// LinkedList.get throw.
			return contacts == null ? null:contacts.get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			ContactGroup cg = groups.get(groupPosition);
			LinkedList<Contact> contacts = children.get(cg);
			return contacts == null ? 0 : contacts.size();
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup parent) {
			ContactsListHolder holder;

			if (view == null) {
				// Rows are inflated only when no recycled view is offered. The holder saved in the
				// tag avoids repeated view lookups.
				view = mInflater.inflate(R.layout.list_entry_contacts, null);
				holder = new ContactsListHolder();
				holder.usernameText = (TextView) view
						.findViewById(R.id.contact_username);
				holder.nicknameText = (TextView) view
						.findViewById(R.id.contact_nickname);
				view.setTag(holder);
			} else {
				holder = (ContactsListHolder) view.getTag();
			}

			Contact contact = getContact(groupPosition, childPosition);
			holder.nicknameText.setText(contact.getNickName());
			holder.usernameText.setText(contact.getUsername());

			return view;
		}

		public Object getGroup(int groupPosition) {
			return getContactGroup(groupPosition);
		}

		public ContactGroup getContactGroup(int groupPosition) {
			return groups.get(groupPosition);
		}
		
		public LinkedList<Contact> getContactList(int groupPosition) {
			ContactGroup cg = groups.get(groupPosition);
			return getContactList(cg);
		}
		
		public LinkedList<Contact> getContactList(ContactGroup cg) {
			return children.get(cg);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// The group row is inflated anew for every call. The offered convertView is not
			// reused.
			TextView textView = (TextView) mInflater.inflate(
					R.layout.contact_list_group_item, null);
			ContactGroup cg = getContactGroup(groupPosition);
			textView.setText(cg.getName());
			return textView;
		}
		
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean removeContact(int groupPos, int childPos) {
			ContactGroup cg = groups.get(groupPos);
			if(cg != null) {
				List<Contact> contacts = children.get(cg);
				// Returns false when the group has no list or childPos is past the end. In that
				// case nothing is removed and callers skip the refresh.
				if(contacts != null && contacts.size() > childPos) {
					contacts.remove(childPos);
					return true;
				}
			}
			return false;
		}
		
		/**
		 * 插入某个好友到群组的第1个位置
		 */
		public boolean insertContactToFirst(Contact contact) {
			// Contacts with no group id, or a group id of 0 or less, are rejected. Otherwise the
			// first group with an equal id and a loaded list receives the contact.
			if (contact.getGroup() == null || contact.getGroup() <= 0) {
				return false;
			}
			for (ContactGroup group : groups) {
				if (group.getId().equals(contact.getGroup())) {
					LinkedList<Contact> contacts = children.get(group);
					if (contacts != null) {
						// Any existing equal entry is removed before adding at the front, so
						// repeated notifications move the contact instead of duplicating it.
						contacts.remove(contact);
						contacts.addFirst(contact);
						return true;
					}
				}
			}
			return false;
		}

		public void removeAllItem() {
			// Clears the shared groups list itself, which the selection dialogs also read, and
			// empties every contact list before dropping the map.
			groups.clear();
			for (LinkedList<Contact> contacts : children.values()) {
				if (contacts != null) {
					contacts.clear();
				}
			}
			children.clear();
		}

		public boolean addContactToLast(Contact contact) {
			if (contact.getGroup() == null || contact.getGroup() <= 0) {
				return false;
			}
			for (ContactGroup group : groups) {
				if (group.getId().equals(contact.getGroup())) {
					LinkedList<Contact> contacts = children.get(group);
					if (contacts != null) {
						// Same matching as insertContactToFirst, but the contact is moved to the
						// end of its group.
						contacts.remove(contact);
						contacts.addLast(contact);
						return true;
					}
				}
			}
			return false;
		}
		
		public void addContactGroup(ContactGroup cg) {
			groups.add(cg);
			// Re-sorts by ascending id after each add. Ids 1, 3, 7 plus a new 5 give positions 1,
			// 3, 5, 7.
			Collections.sort(groups, new GroupComparator());
		}
		
		public void removeContactGroup(ContactGroup cg) {
			groups.remove(cg);
			// The contact list is removed from the map and cleared only if the group had one.
			LinkedList<Contact> contacts = children.get(cg);
			if(contacts != null) {
				children.remove(cg);
				contacts.clear();
			}
		}

		private class GroupComparator implements Comparator<ContactGroup> {
			public int compare(ContactGroup o1, ContactGroup o2) {
				// Orders groups by ascending id. Equal ids compare as 0, and Collections.sort
				// keeps their existing order.
				return o1.getId() > o2.getId() ? 1
						: (o1.getId() < o2.getId() ? -1 : 0);
			}
		}
		
		/**
		 * Returns the adapter's own list object. Changes made through it reach the adapter, and
		 * dialogs index into it by position.
		 */
		public List<ContactGroup> getContactGroups() {
			return groups;
		}
		
		/**
		 * Method for add a contact to a group
		 */
		public boolean addContact(int groupPos, Contact contact) {
			boolean added = false;
			// Does nothing when the group has no list in the map. The contact goes to the front of
			// the list.
			ContactGroup cg = groups.get(groupPos);
			if(cg != null) {
				LinkedList<Contact> contacts = getContactList(cg);
				if(contacts != null && contact != null) {
					contacts.addFirst(contact);
					added = true;
				}
			}
			return added;
		}
		
		/**
		 * Method for add a contact to a group
		 */
		public boolean addContact(ContactGroup cg, Contact contact) {
			boolean added = false;
			if(cg != null&&contact != null) {
				LinkedList<Contact> contacts = getContactList(cg);
				// Unlike the position-based version, this creates and stores a list for a group
				// that has none, so the contact is never dropped.
				if(contacts == null) {
					contacts = new LinkedList<Contact>();
					children.put(cg, contacts);
				}
				contacts.addFirst(contact);
				added = true;
			}
			return added;
		}
		
	}

	/**
	 * Holds one row's text views so that recycled rows skip the view lookups.
	 */
	static class ContactsListHolder {
		TextView nicknameText;
		TextView usernameText;
	}

	/**
	 * Backs the sort dialog. Each row shows a group's name and its sort value, written into an
	 * editable field.
	 */
	class UpdGroupSortAdapter extends BaseAdapter {

		private List<ContactGroup> groups;
		private Context context;
		private LayoutInflater mInflater;

		UpdGroupSortAdapter(Context context, List<ContactGroup> groups) {
			this.groups = groups;
			this.context = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return groups.size();
		}

		public Object getItem(int position) {
			return groups.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			UpdGroupSortHolder holder;

			if (view == null) {
				view = mInflater.inflate(R.layout.list_update_groups_sort, null);
				holder = new UpdGroupSortHolder();
				holder.name = (TextView) view
						.findViewById(R.id.list_update_group_name);
				holder.sort = (EditText) view
						.findViewById(R.id.list_update_group_sort);
				view.setTag(holder);
			} else {
				holder = (UpdGroupSortHolder) view.getTag();
			}

			ContactGroup group = groups.get(position);
			holder.name.setText(group.getName());
			// The numeric sort value is shown as text in the field.
			holder.sort.setText(String.valueOf(group.getSort()));

			return view;
		}
	}

	static class UpdGroupSortHolder {
		TextView name;
		EditText sort;
	}

	@Override
	public void showError(String errMsg) {
		// Errors from the presenter are shown as a short toast with the given message.
		Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
	}
}
