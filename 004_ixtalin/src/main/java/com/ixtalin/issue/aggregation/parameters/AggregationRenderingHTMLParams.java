/*
 * Carries the inputs of one aggregation cell as a mutable bean that callers fill through setters
 * before passing it to a renderer. Each getter returns the stored field as it is, and each setter
 * stores its argument without checks. Nothing is validated, and the only defaults come from the
 * field initialisers. The issue list and the tenant settings are held by reference, so later
 * changes the caller makes to them show through.
 */
package com.ixtalin.issue.aggregation.parameters;

import com.ixtalin.Issue;
import com.ixtalin.PropService;

import java.util.Date;
import java.util.List;

/**
 * What one aggregation cell shows: the key and value it aggregates by, its issues and its look.
 */
public class AggregationRenderingHTMLParams {
    /**
     * The day the cell stands for. The example builds it with Utils.parseDate, which gives null on
     * text it cannot parse.
     */
    private Date date;
    private String aggregationKey;
    private String aggregationValue;
    private String username;
    private String projectKey;
    private List<Issue> issues;
    /**
     * Starts as "" rather than null, and only a setter call with null makes it null. The same
     * holds for titleCustomCss.
     */
    private String img = "";
    private String titleCustomCss = "";
    /**
     * Unlike img and titleCustomCss, this field has no initial value and stays null until it is
     * set.
     */
    private String color;
    private PropService.TenantProps props;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAggregationKey() {
        return aggregationKey;
    }

    public void setAggregationKey(String aggregationKey) {
        this.aggregationKey = aggregationKey;
    }

    public String getAggregationValue() {
        return aggregationValue;
    }

    public void setAggregationValue(String aggregationValue) {
        this.aggregationValue = aggregationValue;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public void setIssues(List<Issue> issues) {
        this.issues = issues;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTitleCustomCss() {
        return titleCustomCss;
    }

    public void setTitleCustomCss(String titleCustomCss) {
        this.titleCustomCss = titleCustomCss;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public PropService.TenantProps getProps() {
        return props;
    }

    public void setProps(PropService.TenantProps props) {
        this.props = props;
    }
}
