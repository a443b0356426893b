package com.garrobex.mobile.mailcore;

public final class R {
	public static final class integer{
		public static final int max_messages_in_mail_box = 2131558423;
		public static final int folder_max_number_of_messages_to_retrieve = 2131558416;

	}

    public static final class string {
	    public static final int all_inboxes = 2131296440;
	    public static final int sent = 2131297482;
	    public static final int starred = 2131297714;
	    public static final int all_starred = 2131296445;
	    public static final int archived = 2131296462;
	    public static final int all_archived = 2131296436;
	    public static final int all_sent = 2131296442;
	    public static final int trash = 2131297778;
	    public static final int all_trash = 2131296446;
	    public static final int mail_content_authority = 2131298104;
	    public static final int app_name = 2131296458;
	    public static final int acessibility_recurrence_choose_end_date_description = 2131296371;
	    public static final int inbox = 2131297106;
	    public static final int all_drafts = 2131296439;
	    public static final int weekly_all_day = 2131297840;
	    public static final int weekly_all_days = 2131297841;
	    public static final int yearly_plain = 2131297866;
	    public static final int recurrence_month_pattern_by_day = 2131297387;
	    public static final int save_label = 2131297457;
	    public static final int empty_calendars_picker = 2131296846;
	    public static final int daily_forever = 2131296708;
	    public static final int daily_forever_nd = 2131298054;
	    public static final int daily_until_occur = 2131296712;
	    public static final int daily_until_occur_nd = 2131298058;
	    public static final int daily_forever_interval = 2131296710;
	    public static final int daily_forever_interval_nd = 2131298053;
	    public static final int daily_until_occur_interval = 2131296714;
	    public static final int daily_until_occur_interval_nd = 2131298057;
	    public static final int daily_forever_all = 2131296709;
	    public static final int daily_forever_all_nd = 2131298051;
	    public static final int daily_until_occur_all = 2131296713;
	    public static final int daily_until_occur_all_nd = 2131298055;
	    public static final int daily_forever_interval_all = 2131296711;
	    public static final int daily_forever_interval_all_nd = 2131298052;
	    public static final int daily_until_occur_interval_all = 2131296715;
	    public static final int daily_until_occur_interval_all_nd = 2131298056;
	    public static final int week_day_sunday = 2131297836;
	    public static final int week_day_monday = 2131297834;
	    public static final int week_day_tuesday = 2131297838;
	    public static final int week_day_wednesday = 2131297839;
	    public static final int week_day_thursday = 2131297837;
	    public static final int week_day_friday = 2131297833;
	    public static final int week_day_saturday = 2131297835;
	    public static final int week_day_conjunction = 2131297832;
	    public static final int weekly_until_occur_interval = 2131297848;
	    public static final int weekly_until_occur_interval_nd = 2131298184;
	    public static final int weekly_somedays_forever = 2131297844;
	    public static final int weekly_somedays_forever_nd = 2131298180;
	    public static final int weekly_somedays_until_occur = 2131297846;
	    public static final int weekly_somedays_until_occur_nd = 2131298182;
	    public static final int weekly_forever_interval = 2131297842;
	    public static final int weekly_forever_interval_nd = 2131298178;
	    public static final int weekly_until_occur_interval_all = 2131297849;
	    public static final int weekly_until_occur_interval_all_nd = 2131298183;
	    public static final int weekly_forever_interval_all = 2131297843;
	    public static final int weekly_forever_interval_all_nd = 2131298177;
	    public static final int weekly_somedays_forever_all = 2131297845;
	    public static final int weekly_somedays_forever_all_nd = 2131298179;
	    public static final int weekly_somedays_until_occur_all = 2131297847;
	    public static final int weekly_somedays_until_occur_all_nd = 2131298181;
	    public static final int weekly_weekdays = 2131297850;
	    public static final int weekly_weekends = 2131297855;
	    public static final int weekly_weekdays_foreever = 2131297851;
	    public static final int weekly_weekdays_until_occur = 2131297853;
	    public static final int weekly_weekdays_until_occur_nd = 2131298188;
	    public static final int weekly_weekdays_foreever_all = 2131297852;
	    public static final int weekly_weekdays_foreever_all_nd = 2131298185;
	    public static final int weekly_weekdays_until_occur_all = 2131297854;
	    public static final int weekly_weekdays_until_occur_all_nd = 2131298187;
	    public static final int monthly = 2131297236;
	    public static final int monthly_foreever = 2131297237;
	    public static final int monthly_foreever_onday = 2131297239;
	    public static final int monthly_foreever_onday_nd = 2131298112;
	    public static final int monthly_foreever_onweek = 2131297241;
	    public static final int monthly_foreever_onweek_nd = 2131298114;
	    public static final int monthly_until_occur = 2131297243;
	    public static final int monthly_until_occur_nd = 2131298116;
	    public static final int monthly_until_occur_onday = 2131297245;
	    public static final int monthly_until_occur_onday_nd = 2131298118;
	    public static final int monthly_until_occur_onweek = 2131297247;
	    public static final int monthly_until_occur_onweek_nd = 2131298120;
	    public static final int monthly_until_occur_interval_nd = 2131298115;
	    public static final int monthly_until_occur_interval = 2131297244;
	    public static final int monthly_until_occur_onday_interval_nd = 2131298117;
	    public static final int monthly_until_occur_onday_interval = 2131297246;
	    public static final int monthly_until_occur_onweek_interval_nd = 2131298119;
	    public static final int monthly_until_occur_onweek_interval = 2131297248;
	    public static final int monthly_foreever_interval_nd = 2131298110;
	    public static final int monthly_foreever_interval = 2131297238;
	    public static final int monthly_foreever_onday_interval_nd = 2131298111;
	    public static final int monthly_foreever_onday_interval = 2131297240;
	    public static final int monthly_foreever_onweek_interval_nd = 2131298113;
	    public static final int monthly_foreever_onweek_interval = 2131297242;
	    public static final int yearly_forever = 2131297862;
	    public static final int yearly_until_occur = 2131297867;
	    public static final int yearly_forever_onday = 2131297865;
	    public static final int yearly_forever_onday_nd = 2131298787;
	    public static final int yearly_until_occur_onday = 2131297870;
	    public static final int yearly_until_occur_onday_nd = 2131298791;
	    public static final int yearly_forever_interval = 2131297863;
	    public static final int yearly_forever_interval_nd = 2131298785;
	    public static final int yearly_until_occur_interval = 2131297868;
	    public static final int yearly_until_occur_interval_nd = 2131298789;
	    public static final int yearly_forever_interval_onday = 2131297864;
	    public static final int yearly_forever_interval_onday_nd = 2131298786;
	    public static final int yearly_until_occur_interval_onday = 2131297869;
	    public static final int yearly_until_occur_interval_onday_nd = 2131298790;
	    public static final int date_format_weather = 2131296771;
	    public static final int date_format_card = 2131296744;
	    public static final int date_format_attachment = 2131296743;
	    public static final int new_folder_displayname = 2131298122;
	    public static final int gmail_archive_displayname = 2131298086;
	    public static final int old_folder_displayname = 2131298123;
	    public static final int endByDate = 2131296860;
	    public static final int recurrence_end_continously = 2131297383;
	    public static final int recurrence_end_count_label = 2131297384;
	    public static final int recurrence_end_date_label = 2131297386;
	    public static final int recurrence_end_date = 2131297385;
	    public static final int draft = 2131296841;
	    public static final int time_format_card_24hr = 2131297740;
	    public static final int yearly_nd = 2131298788;
	    public static final int spam = 2131297660;
	    public static final int all_spam = 2131296444;
	    public static final int all_priority = 2131297976;
	    public static final int date_format_deal_card = 2131298070;
	    public static final int date_format_expaded_message_this_month = 2131296758;
	    public static final int date_format_expaded_message_yesterday = 2131296761;
	    public static final int date_format_expaded_message_yesterday_24 = 2131296762;
	    public static final int date_format_expaded_message_today_24 = 2131296760;
	    public static final int date_format_expaded_message_today = 2131296759;
	    public static final int date_format_expaded_message_current_year = 2131296754;
	    public static final int date_format_expaded_message_not_current_year = 2131296757;
	    public static final int date_format_expaded_message_in_past_seven_days_24 = 2131296756;
	    public static final int time_format_card = 2131297739;
	    public static final int date_format_expaded_message_in_past_seven_days = 2131296755;
	    public static final int all_snoozed = 2131296443;
	    public static final int date_format_collapsed_message_today = 2131296748;
	    public static final int date_format_collapsed_message_yesterday = 2131296750;
	    public static final int date_format_collapsed_message_this_month = 2131296747;
	    public static final int date_format_collapsed_message_current_year = 2131296745;
	    public static final int date_format_collapsed_message_not_current_year = 2131296746;
	    public static final int date_format_collapsed_message_today_24 = 2131296749;
	    public static final int date_format_collapsed_message_yesterday_24 = 2131296751;
	    public static final int date_format_for_reply_msg_header = 2131296763;
	    public static final int date_super_script_all = 2131296775;
	    public static final int date_super_script_1 = 2131296772;
	    public static final int date_super_script_2 = 2131296773;
	    public static final int date_super_script_3 = 2131296774;
	    public static final int date_format_snooze_weekend = 2131296769;
	    public static final int date_format_snooze_weekend_24 = 2131296770;
	    public static final int date_format_collapsed_message_in_past_seven_days = 2131298067;
	    public static final int date_format_message_header_details_date_with_year = 2131296767;
	    public static final int date_format_message_header_details_date_only = 2131296766;
	    public static final int date_format_calendar_more_event_until_in_future = 2131298065;
	    public static final int date_format_calendar_more_event_until_in_future_24hr = 2131298066;
	    public static final int every_weekday = 2131296935;
	    public static final int date_format_date_with_year = 2131298069;
	    public static final int date_format_date_only = 2131298068;
	    public static final int date_format_full_month = 2131298071;
	    public static final int date_format_full_month_and_year = 2131296764;
		public static final int calendar_card_day_format = 2131297991;
		public static final int calendar_card_time_format = 2131297992;
		public static final int date_format_agenda = 2131298062;
		public static final int date_format_agenda_section_date = 2131298063;
		public static final int date_format_agenda_section_date_with_year = 2131298064;
		public static final int weekly_weekdays_forever_nd = 2131298186;

    }

    public static final class plurals {
    	public static final int recurrence_interval_daily = 2131361808;
    	public static final int recurrence_interval_hourly = 2131361809;
		public static final int recurrence_interval_weekly = 2131361811;
		public static final int recurrence_interval_monthly = 2131361810;
		public static final int recurrence_interval_yearly = 2131361812;
		
		public static final int endByCount = 2131361796;
		public static final int recurrence_end_count = 2131361807;
		    	
		public static final int daily = 2131361794;
		public static final int hourly = 2131361800;
		public static final int weekly = 2131361817;
		public static final int monthly = 2131361806;
		public static final int yearly_plain = 2131361818;
		
    }
    
    public static final class array{
    	
    	public static final int repeat_by_nth_sun = 2131427341;
		public static final int repeat_by_nth_mon = 2131427339;
		public static final int repeat_by_nth_tues = 2131427343;
		public static final int repeat_by_nth_wed = 2131427344;
		public static final int repeat_by_nth_thurs = 2131427342;
		public static final int repeat_by_nth_fri = 2131427338;
		public static final int repeat_by_nth_sat = 2131427340;
		public static final int recurrence_freq = 2131427337;
		public static final int calendar_week_words = 2131427333;
		public static final int calendar_day_words_1_31 = 2131427329;
		
    }
    
}
