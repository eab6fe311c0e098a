/*
 * Holds named int constants for style resources, grouped by name prefix such as ShapeAppearance,
 * TextAppearance and Widget. Callers read the static fields directly and need no instance of the
 * class.
 */
package com.google.android.material;

public abstract class R$style {
	/**
	 * Each field is a compile-time constant, so callers compiled against it copy the number into
	 * their own code. Changing a value here does not reach callers until they are rebuilt.
	 */
	public static final int ShapeAppearance_M3_Sys_Shape_Corner_Full = 0x7F120172;
	public static final int TextAppearance_AppCompat_Caption = 0x7F1201A0;
	public static final int TextAppearance_Design_Tab = 0x7F1201DB;
	public static final int TextAppearance_MaterialComponents_Badge = 0x7F120200;
	public static final int Widget_AppCompat_AutoCompleteTextView = 0x7F1202FF;
	public static final int Widget_Design_BottomSheet_Modal = 0x7F120342;
	public static final int Widget_Design_NavigationView = 0x7F120345;
	public static final int Widget_Design_ScrimInsetsFrameLayout = 0x7F120346;
	public static final int Widget_Design_TabLayout = 0x7F120348;
	public static final int Widget_Design_TextInputEditText = 0x7F120349;
	public static final int Widget_Design_TextInputLayout = 0x7F12034A;
	public static final int Widget_Material3_SideSheet = 0x7F1203D3;
	public static final int Widget_MaterialComponents_Badge = 0x7F1203FB;
	public static final int Widget_MaterialComponents_BottomAppBar = 0x7F1203FC;
	public static final int Widget_MaterialComponents_Button = 0x7F120404;
	public static final int Widget_MaterialComponents_Chip_Action = 0x7F120412;
	public static final int Widget_MaterialComponents_CompoundButton_CheckBox = 0x7F12041C;
	public static final int Widget_MaterialComponents_CompoundButton_RadioButton = 0x7F12041D;
	public static final int Widget_MaterialComponents_MaterialButtonToggleGroup = 0x7F120424;
	public static final int Widget_MaterialComponents_MaterialCalendar = 0x7F120425;
	public static final int Widget_MaterialComponents_TimePicker_Clock = 0x7F120460;
	public static final int Widget_MaterialComponents_Toolbar = 0x7F120468;
	/**
	 * The class is abstract, so this public constructor can only run through a subclass. Using new
	 * on this class directly does not compile.
	 */
	public R$style() {
	}
}
