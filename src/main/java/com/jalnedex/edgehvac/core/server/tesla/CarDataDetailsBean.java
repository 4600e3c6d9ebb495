/*
 * Holds a vehicle data response as plain objects. The top-level response carries identity fields
 * and one nested bean each for charge, climate, drive, display settings, configuration and vehicle
 * state, and the state bean nests media, software update and speed limit beans in turn. None of
 * the beans has logic: apart from response, every field is public, named in snake_case and has no
 * accessor.
 */
package com.jalnedex.edgehvac.core.server.tesla;

import java.util.List;

/**
 * 特斯拉车数据详情-实体bean
 */
public class CarDataDetailsBean {
	/**
	 * The only field reached through a getter and setter; it is null until assigned.
	 */
	private ResponseBean response;

	public ResponseBean getResponse() {
		return response;
	}

	public void setResponse(ResponseBean response) {
		this.response = response;
	}

	/**
	 * Static nested, so it can be created without an enclosing CarDataDetailsBean.
	 */
	public static class ResponseBean {
		/**
		 * Primitive fields in every bean default to 0 or false, so a value that was never assigned
		 * cannot be told apart from a real zero or false.
		 */
		public long id;
		public long user_id;
		public long vehicle_id;
		public String vin;
		public String display_name;
		public String option_codes;
		/**
		 * Fields typed as Object accept any value, so callers must check the runtime type before
		 * casting.
		 */
		public Object color;
		public String state;
		public boolean in_service;
		public String id_s;
		public boolean calendar_enabled;
		public int api_version;
		public Object backseat_token;
		public Object backseat_token_updated_at;
		/**
		 * Each nested state bean stays null unless assigned, so check it before reading its
		 * fields.
		 */
		public ChargeStateBean charge_state;
		public ClimateStateBean climate_state;
		public DriveStateBean drive_state;
		public GuiSettingsBean gui_settings;
		public VehicleConfigBean vehicle_config;
		public VehicleStateBean vehicle_state;
		/**
		 * Null rather than empty when it was never assigned.
		 */
		public List<String> tokens;

		/**
		 * Charge data: ranges, energy added and charge rate are doubles, while currents, voltage
		 * and power are ints and can hold only whole numbers.
		 */
		public static class ChargeStateBean {
			public boolean battery_heater_on;
			public int battery_level;
			public double battery_range;
			public int charge_amps;
			public int charge_current_request;
			public int charge_current_request_max;
			public boolean charge_enable_request;
			public double charge_energy_added;
			public int charge_limit_soc;
			public int charge_limit_soc_max;
			public int charge_limit_soc_min;
			public int charge_limit_soc_std;
			public double charge_miles_added_ideal;
			public double charge_miles_added_rated;
			public boolean charge_port_cold_weather_mode;
			public String charge_port_color;
			public boolean charge_port_door_open;
			public String charge_port_latch;
			public double charge_rate;
			public boolean charge_to_max_range;
			public int charger_actual_current;
			public Object charger_phases;
			public int charger_pilot_current;
			public int charger_power;
			public int charger_voltage;
			public String charging_state;
			public String conn_charge_cable;
			public double est_battery_range;
			public String fast_charger_brand;
			public boolean fast_charger_present;
			public String fast_charger_type;
			public double ideal_battery_range;
			public boolean managed_charging_active;
			public Object managed_charging_start_time;
			public boolean managed_charging_user_canceled;
			public int max_range_charge_counter;
			public int minutes_to_full_charge;
			public Object not_enough_power_to_heat;
			public boolean off_peak_charging_enabled;
			public String off_peak_charging_times;
			public int off_peak_hours_end_time;
			public boolean preconditioning_enabled;
			public String preconditioning_times;
			public String scheduled_charging_mode;
			public boolean scheduled_charging_pending;
			public Object scheduled_charging_start_time;
			public int scheduled_charging_start_time_app;
			public int scheduled_departure_time;
			public int scheduled_departure_time_minutes;
			public boolean supercharger_session_trip_planner;
			public double time_to_full_charge;
			/**
			 * Every timestamp in these beans is a long, wider than the int time fields such as
			 * gps_as_of and scheduled_departure_time.
			 */
			public long timestamp;
			public boolean trip_charging;
			public int usable_battery_level;
			public Object user_charge_enable_request;
		}

		/**
		 * Climate data: temperatures are doubles, while seat heater, fan and defrost settings are
		 * ints.
		 */
		public static class ClimateStateBean {
			public boolean allow_cabin_overheat_protection;
			public boolean auto_seat_climate_left;
			public boolean auto_seat_climate_right;
			public boolean battery_heater;
			public Object battery_heater_no_power;
			public boolean bioweapon_mode;
			public String cabin_overheat_protection;
			public boolean cabin_overheat_protection_actively_cooling;
			public String climate_keeper_mode;
			public int defrost_mode;
			public double driver_temp_setting;
			public int fan_status;
			public String hvac_auto_request;
			public double inside_temp;
			public boolean is_auto_conditioning_on;
			public boolean is_climate_on;
			public boolean is_front_defroster_on;
			public boolean is_preconditioning;
			public boolean is_rear_defroster_on;
			public int left_temp_direction;
			public double max_avail_temp;
			public double min_avail_temp;
			public double outside_temp;
			public double passenger_temp_setting;
			public boolean remote_heater_control_enabled;
			public int right_temp_direction;
			public int seat_heater_left;
			public int seat_heater_rear_center;
			public int seat_heater_rear_left;
			public int seat_heater_rear_right;
			public int seat_heater_right;
			public int seat_heater_third_row_left;
			public int seat_heater_third_row_right;
			public boolean side_mirror_heaters;
			public boolean steering_wheel_heater;
			public boolean supports_fan_only_cabin_overheat_protection;
			public long timestamp;
			public boolean wiper_blade_heater;
		}

		/**
		 * Position data: latitude and longitude each appear three times, as plain, corrected and
		 * native values, each a separate double.
		 */
		public static class DriveStateBean {
			public double corrected_latitude;
			public double corrected_longitude;
			/**
			 * An int, so it can hold only values within the 32-bit signed range, unlike the long
			 * timestamp below.
			 */
			public int gps_as_of;
			public int heading;
			public double latitude;
			public double longitude;
			public double native_latitude;
			public int native_location_supported;
			public double native_longitude;
			public String native_type;
			public int power;
			/**
			 * shift_state and speed are Object, so they may hold null or any boxed value; check
			 * the type before use.
			 */
			public Object shift_state;
			public Object speed;
			public long timestamp;
		}

		/**
		 * Unit preferences are kept as free strings, not enums, so any text is accepted.
		 */
		public static class GuiSettingsBean {
			public boolean gui_24_hour_time;
			public String gui_charge_rate_units;
			public String gui_distance_units;
			public String gui_range_display;
			public String gui_temperature_units;
			public String gui_tirepressure_units;
			public boolean show_range_units;
			public long timestamp;
		}

		/**
		 * Configuration data, mostly strings and flags, with seat_type and sun_roof_installed left
		 * as Object.
		 */
		public static class VehicleConfigBean {
			public String aux_park_lamps;
			public int badge_version;
			public boolean can_accept_navigation_requests;
			public boolean can_actuate_trunks;
			public String car_special_type;
			public String car_type;
			public String charge_port_type;
			public boolean dashcam_clip_save_supported;
			public boolean default_charge_to_max;
			public String driver_assist;
			public boolean ece_restrictions;
			public String efficiency_package;
			public boolean eu_vehicle;
			public String exterior_color;
			public String exterior_trim;
			public String exterior_trim_override;
			public boolean has_air_suspension;
			public boolean has_ludicrous_mode;
			public boolean has_seat_cooling;
			public String headlamp_type;
			public String interior_trim_type;
			public int key_version;
			public boolean motorized_charge_port;
			public String paint_color_override;
			public String performance_package;
			public boolean plg;
			public boolean pws;
			public String rear_drive_unit;
			public int rear_seat_heaters;
			public int rear_seat_type;
			public boolean rhd;
			public String roof_color;
			public Object seat_type;
			public String spoiler_type;
			public Object sun_roof_installed;
			public boolean supports_qr_pairing;
			public String third_row_seats;
			public long timestamp;
			public String trim_badging;
			public boolean use_range_badging;
			public int utc_offset;
			public boolean webcam_supported;
			public String wheel_type;
		}

		/**
		 * Vehicle state data. Each tpms_ group has one field per suffix fl, fr, rl and rr, and
		 * three nested beans hold the media, software update and speed limit data.
		 */
		public static class VehicleStateBean {
			public int api_version;
			public String autopark_state_v2;
			public boolean calendar_supported;
			public String car_version;
			public int center_display_state;
			public boolean dashcam_clip_save_available;
			public String dashcam_state;
			public int df;
			public int dr;
			public int fd_window;
			public String feature_bitmask;
			public int fp_window;
			public int ft;
			public boolean is_user_present;
			public boolean locked;
			/**
			 * media_state, software_update and speed_limit_mode are null unless assigned.
			 */
			public MediaStateBean media_state;
			public boolean notifications_supported;
			public double odometer;
			public boolean parsed_calendar_supported;
			public int pf;
			public int pr;
			public int rd_window;
			public boolean remote_start;
			public boolean remote_start_enabled;
			public boolean remote_start_supported;
			public int rp_window;
			public int rt;
			public int santa_mode;
			public boolean sentry_mode;
			public boolean sentry_mode_available;
			public boolean service_mode;
			public boolean service_mode_plus;
			public SoftwareUpdateBean software_update;
			public SpeedLimitModeBean speed_limit_mode;
			public long timestamp;
			public boolean tpms_hard_warning_fl;
			public boolean tpms_hard_warning_fr;
			public boolean tpms_hard_warning_rl;
			public boolean tpms_hard_warning_rr;
			public int tpms_last_seen_pressure_time_fl;
			public int tpms_last_seen_pressure_time_fr;
			public int tpms_last_seen_pressure_time_rl;
			public int tpms_last_seen_pressure_time_rr;
			public double tpms_pressure_fl;
			public double tpms_pressure_fr;
			public double tpms_pressure_rl;
			public double tpms_pressure_rr;
			public double tpms_rcp_front_value;
			public double tpms_rcp_rear_value;
			public boolean tpms_soft_warning_fl;
			public boolean tpms_soft_warning_fr;
			public boolean tpms_soft_warning_rl;
			public boolean tpms_soft_warning_rr;
			public boolean valet_mode;
			public boolean valet_pin_needed;
			public String vehicle_name;
			public int vehicle_self_test_progress;
			public boolean vehicle_self_test_requested;
			public boolean webcam_available;

			/**
			 * Static nested, like its two siblings, so it can be created without an enclosing
			 * VehicleStateBean.
			 */
			public static class MediaStateBean {
				public boolean remote_control_enabled;
			}

			public static class SoftwareUpdateBean {
				public int download_perc;
				public int expected_duration_sec;
				public int install_perc;
				public String status;
				public String version;
			}

			public static class SpeedLimitModeBean {
				public boolean active;
				/**
				 * current_limit_mph and min_limit_mph are doubles, but max_limit_mph is an int.
				 */
				public double current_limit_mph;
				public int max_limit_mph;
				public double min_limit_mph;
				public boolean pin_code_set;
			}
		}
	}
}
