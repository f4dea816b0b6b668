/*
 * Represents one contact as a set of property objects and converts it three ways. unpack fills the
 * fields from a JSON string, pack writes them back to a JSONObject, and prepareInsert turns them
 * into ContentValues rows grouped by content URI. The list fields hold ContactProperty subclasses,
 * each of which packs, unpacks and builds its own row, so Contact only routes data to them under
 * its key constants. unpack replaces every list wholesale, and apart from addresses the lists
 * start null, so the add methods need a list to have been set or unpacked first.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.BackupRestore.json.BackupEntity;
import com.lenovo.BackupRestore.json.IEntity;
import com.lenovo.BackupRestore.json.IPackable;
import com.lenovo.BackupRestore.json.IUnpackable;
import com.lenovo.BackupRestore.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements IPackable, IUnpackable, IEntity
{
    public static final String DISPLAY_NAME = "displayName";
    public static final String PHONES = "phones";
    public static final String ID = "id";
    public static final String EMAILS = "emails";
    public static final String ADDRESSES = "addresses";
    public static final String NOTES = "notes";
    public static final String ORG = "organization";
    /**
     * Key of the single organization object that older backups hold; unpack reads it only as a
     * fallback, and pack never writes it.
     */
    public static final String ORG1 = "org";
    public static final String IM_ADDRESSES = "imAddresses";
    public static final String WEBSITES = "websites";
    public static final String NICKNAME = "nickname";
    
    private String id;
    private DisplayName displayName;
    private ArrayList<Phone> phone;
    private ArrayList<Email> email;
    /**
     * The only list created up front, so addAddress works before any unpack; unpack and
     * setAddresses replace it.
     */
    private ArrayList<Address> addresses = new ArrayList<Address>();
    private ArrayList<Note> notes;
    private ArrayList<Organization> organization;
    private ArrayList<IM> imAddresses;
    private ArrayList<WebSite> websites;
    private NickName nickName;
    
    public NickName getNickName() {
        return nickName;
    }
    public void setNickName(NickName value) {
        this.nickName = value;
    }
    
    public ArrayList<Organization> getOrganization()
    {
        return organization;
    }
    public void setOrganization(ArrayList<Organization> organization)
    {
        this.organization = organization;
    }
    public ArrayList<IM> getImAddresses()
    {
        return imAddresses;
    }
    public void setImAddresses(ArrayList<IM> imAddresses)
    {
        this.imAddresses = imAddresses;
    }
    public void addImAddresses(IM imAddr)
    {
        this.imAddresses.add(imAddr);
    }
    public void setWebSites(ArrayList<WebSite> websites)
    {
        this.websites = websites;
    }
    public ArrayList<Note> getNotes()
    {
        return notes;
    }
    public void setNotes(ArrayList<Note> notes)
    {
        this.notes = notes;
    }
    public void addNote(Note note)
    {
        this.notes.add(note);
    }
    public ArrayList<Address> getAddresses()
    {
        return addresses;
    }
    public void setAddresses(ArrayList<Address> addresses)
    {
        this.addresses = addresses;
    }
    public void addAddress(Address address)
    {
        this.addresses.add(address);
    }

    public ArrayList<Email> getEmail()
    {
        return email;
    }
    
    public ArrayList<WebSite> getWebsites() {
        return websites;
    }
    public void setEmail(ArrayList<Email> email)
    {
        this.email = email;
    }
    public void addEmail(Email e)
    {
        this.email.add(e);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public DisplayName getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(DisplayName dName)
    {
        this.displayName = dName;
    }

    public ArrayList<Phone> getPhone()
    {
        return phone;
    }

    public void setPhone(ArrayList<Phone> phone)
    {
        this.phone = phone;
    }

    public void addPhone(Phone phone)
    {
        this.phone.add(phone);
    }

    /**
     * The string is parsed once here for the lists and again inside DisplayName.unpack, which
     * reads the top-level displayName key. Any JSONException makes the result false and leaves the
     * setter calls made before it in place. The id key is not read back.
     */
    @Override
    public boolean unpack(String jsonString)
    {
        boolean bSuccess = true;
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            
            DisplayName displayname = new DisplayName();
            // On failure the previous displayName is kept.
            if(displayname.unpack(jsonString)){
                setDisplayName(displayname);
            }
            //老的通讯录，org是独立的，新的通讯录org是列表
            ArrayList<Organization> organization = FileUtils.getValuesArrayFromJson(jsonObj, Contact.ORG, Organization.class);
            // Example: input with no organization array but "org": {"org": "X"} gives a
            // one-element list. If that object has neither org nor title, Organization.unpack
            // returns false and the list stays empty.
            if (organization.size() == 0){
                Organization org1 = new Organization();
                JSONObject orgObj = FileUtils.getObjFromJson(jsonObj, Contact.ORG1);
                if(orgObj == null){
                }else{
                    if (org1.unpack(orgObj.toString())){
                        organization.add(org1);
                    }
                }
            }
            setOrganization(organization);
            NickName nickName = new NickName();
            // nickName is replaced only when a nickname object exists and unpacks, so input
            // without one keeps any earlier value.
            JSONObject nickNameObj = FileUtils.getObjFromJson(jsonObj, Contact.NICKNAME);
            if(nickNameObj == null){
            }else{
                if (nickName.unpack(nickNameObj.toString())){
                    setNickName(nickName);
                }
            }
            // Each setter replaces the whole list with what FileUtils extracted under that key.
            setNotes(FileUtils.getValuesArrayFromJson(jsonObj, Contact.NOTES, Note.class));
            setPhone(FileUtils.getValuesArrayFromJson(jsonObj, Contact.PHONES, Phone.class));
            setEmail(FileUtils.getValuesArrayFromJson(jsonObj, Contact.EMAILS, Email.class));
            setAddresses(FileUtils.getValuesArrayFromJson(jsonObj, Contact.ADDRESSES, Address.class));
            setImAddresses(FileUtils.getValuesArrayFromJson(jsonObj, Contact.IM_ADDRESSES, IM.class));
            setWebSites(FileUtils.getValuesArrayFromJson(jsonObj, Contact.WEBSITES, WebSite.class));
        } catch (JSONException e) {
            bSuccess = false;
            e.printStackTrace();
        }
        return bSuccess;
    }
    
    /**
     * Each element's pack() result becomes one array entry, in iteration order; pack uses this for
     * every list field.
     */
    public <T extends IPackable> JSONArray getJsonArrayFromList(List<T> arrays){
        JSONArray jsonArray = new JSONArray();
        Iterator<T> iterator = arrays.iterator();
        if (iterator != null){
            while(iterator.hasNext()){
                T t = iterator.next();
                jsonArray.put(t.pack());
            }
        }
        return jsonArray;
    }
    
    /**
     * Only non-null fields are written. displayName goes out as a plain string under displayName
     * rather than as a nested object, which is the shape DisplayName.unpack reads back from the
     * same top-level object. Organizations always go out as the organization array, never the
     * legacy org object. JSON errors are printed, and the partly filled object is still returned.
     */
    @Override
    public JSONObject pack()
    {
        JSONObject jsonObj = new JSONObject();
        try {
            FileUtils.putNotNullJsonValue(jsonObj, Contact.ID, getId());
            if(this.getDisplayName() != null){
                FileUtils.putNotNullJsonValue(jsonObj, Contact.DISPLAY_NAME, this.getDisplayName().getDisplayName());
            }
           if (this.getPhone() != null){
                FileUtils.putNotNullJsonArray(jsonObj, Contact.PHONES, getJsonArrayFromList(getPhone()));
           }
           if (this.getEmail() != null){
                FileUtils.putNotNullJsonArray(jsonObj, Contact.EMAILS, getJsonArrayFromList(getEmail()));
           }
           if (this.getNotes() != null){
                FileUtils.putNotNullJsonArray(jsonObj, Contact.NOTES, getJsonArrayFromList(getNotes()));      
            }
            if (this.getAddresses() != null){
                FileUtils.putNotNullJsonArray(jsonObj, Contact.ADDRESSES, getJsonArrayFromList(getAddresses()));
            }        
            if (this.getImAddresses() != null){
                FileUtils.putNotNullJsonArray(jsonObj, Contact.IM_ADDRESSES, getJsonArrayFromList(getImAddresses()));
            }  
            if (this.getWebsites() != null){
                FileUtils.putNotNullJsonArray(jsonObj, Contact.WEBSITES, getJsonArrayFromList(getWebsites()));
            }
            if (this.getOrganization() != null){
                FileUtils.putNotNullJsonArray(jsonObj, Contact.ORG, getJsonArrayFromList(getOrganization()));
            }
            if (this.getNickName() != null){
                FileUtils.putNotNullJsonObj(jsonObj, Contact.NICKNAME, getNickName().pack());
            }
            // Marks the entry as a contact; unpack ignores this key.
            jsonObj.put("backup_type", "type_contact");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    @Override
    public BackupEntity.EntityType getEntityType() {
        return BackupEntity.EntityType.Contact;
    }
    public boolean insert2Phone(){
        return false;
    }
    /**
     * Adds one row per element; a null list or map adds nothing.
     */
    private <T extends ContactProperty> void putProperty2InsertMap(Uri uri, ArrayList<T> propertys, HashMap<Uri, ArrayList<ContentValues>> map){
        if(map == null || propertys == null)
            return;
        for (T property : propertys) {
            putProperty2InsertMap(uri, property, map);
        }
    }
    /**
     * Appends the property's ContentValues to the list for uri, creating that list on first use; a
     * null property or null ContentValues adds nothing.
     */
    private <T extends ContactProperty> void putProperty2InsertMap(Uri uri , T property, HashMap<Uri, ArrayList<ContentValues>> map){
        if (map == null || property == null)
            return;
        ContentValues contentValue = property.getContentValues();
        if(contentValue == null)
            return;
        if (map.containsKey(uri)){
            ArrayList<ContentValues> cvs = map.get(uri);
            cvs.add(contentValue);
        }else{
            ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
            cvs.add(contentValue);
            map.put(uri, cvs);
        }
    }
    
    /**
     * Every property targets ContactsContract.Data.CONTENT_URI, so the map holds at most one key.
     * That key's rows come in this order: name, addresses, emails, IM, organizations, phones,
     * nickname, websites, notes. A contact whose fields are all null yields an empty map.
     */
    public HashMap<Uri, ArrayList<ContentValues>> prepareInsert(){
        HashMap<Uri, ArrayList<ContentValues>> insertMap = new HashMap<Uri, ArrayList<ContentValues>>();
        //displayName
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, getDisplayName(), insertMap);
        //address
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, addresses, insertMap);
        //emails
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, email, insertMap);
        //imAddresses
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, imAddresses, insertMap);
        //organizations
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, organization, insertMap);
        //phones
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, phone, insertMap);
        //nickname
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, nickName, insertMap);
        //websites
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, websites, insertMap);
        //notes
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI, notes, insertMap);
        return insertMap;
    }
}
