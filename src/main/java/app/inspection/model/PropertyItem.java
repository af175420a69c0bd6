/*
 * Holds the stored details of one property as public fields, plus three helpers computed from
 * them. getElapsedTime measures from startDate to now. getDisplayTitle joins number and
 * displayName for display. getTenants fetches the property's links from IssueRepository and keeps
 * only the tenant links.
 */
package app.inspection.model;

import app.data.issue.OwnerType;
import com.talvero.rmappsuite.IssueRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PropertyItem {
	
	public int propertyId;
	public String code;
	public String displayName;
	public int number;
	
	public int month;
	public int year;
	
	public byte[] signature;
	public String notes;
	public int floor;
	
	public String startDate;
	public String endDate;
	
	public int rooms;
	public double rentAmount;
	
	public String photo;
	public boolean isActive;
	
	public String street;
	public String city;
	
	public String region;
	public String country;
	public String postCode;

	public String firstName;
	public boolean isSynced;
	public boolean isOverdue;
	public boolean hasPhotos;

	public boolean isLocked;
	public int status;
	public boolean archived;

	public int ownerCount;
	public int contactType;

	public String email;
	public String phone;
	public int phoneCount;

	public String building;
	public int unitCount;
	public int sortOrder;

	
	public PropertyItem() {
		
	}

	/**
	 * startDate must match yyyy/MM/dd HH:mm:ss in the US locale; if it is null or fails to parse,
	 * the exception is swallowed and an empty string is returned. Seconds are dropped: a start 1
	 * day, 2 hours, 5 minutes and 30 seconds ago gives "1d 2h 5m".
	 */
	public String getElapsedTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		Date nowDate = new Date();
		String diff = "";
		try {
			Date older = dateFormat.parse(startDate);
			long diffInSeconds = (nowDate.getTime() - older.getTime()) / 1000;

			int diffDays = (int) diffInSeconds / (24 * 60 * 60); 
			diffInSeconds -= (diffDays * 24 * 60 * 60);
			int diffHrs = (int) diffInSeconds / (60 * 60); 
			diffInSeconds -= (diffHrs * 60 * 60);
			int diffMins = (int) diffInSeconds / 60; 

			diff = diffDays + "d " + diffHrs + "h " + diffMins+"m";
		} catch (Exception ex) {}

		return diff;
	}
	
	/**
	 * A number of 0 shows as <new>: number 12 with displayName Flat A gives "12 - Flat A", while
	 * number 0 gives "<new> - Flat A".
	 */
	public String getDisplayTitle() {
		String result = "";
		String num = Integer.toString(number);
		if (number == 0) {
			num = "<new>";
			result = num+" - "+displayName;
		} else {
			result = num+" - "+displayName;
		}
		return result;
	}

	/**
	 * Creates a repository on every call and queries it by propertyId. The returned list is new,
	 * and it is empty when no link has the tenant type.
	 */
	public List<IssueLink> getTenants() {
		List<IssueLink> tenants = new ArrayList<IssueLink>();

		IssueRepository iRepo = new IssueRepository();
		List<IssueLink> allTenants = iRepo.getIssueLinks(propertyId, false);

		for (IssueLink tenant : allTenants) {
			if (tenant.linkTypeId == OwnerType.Tenant.getValue()) {
				tenants.add(tenant);
			}
		}

		return tenants;
	}
	
	
}
