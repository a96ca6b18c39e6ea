/*
 * Plain holder for a language's numeric id, code and display name, with getters and setters only.
 * Unlike the other beans here, it is not parcelable, and its getters return null fields as they
 * are.
 */
package com.zalrolin.daram.bean;

public class LanguageInfo
{
    public int id;

    public String languageCode;

    public String languageName;

    public int getId()
    {
        return id;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public String getLanguageName()
    {
        return languageName;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    public void setLanguageName(String languageName)
    {
        this.languageName = languageName;
    }


}
