-- The entity schema of the host stand-in: one table per entity that the reports query, with the
-- fields that they select or filter on. A reference field holds the referenced id and is a foreign
-- key; an entry collection is the table <entity>_<entry> with parentid. Receivable and payable
-- bills are one kind of record: cdm_payablebill and cdm_billdetail read cdm_receivablebill.

CREATE TABLE bos_org (id BIGINT PRIMARY KEY, name VARCHAR(100), fisbankroll BOOLEAN DEFAULT FALSE);
CREATE TABLE bos_org_structure (id BIGINT PRIMARY KEY, view BIGINT,
    org BIGINT REFERENCES bos_org(id), parent BIGINT REFERENCES bos_org(id));
CREATE TABLE bos_user (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE bd_currency (id BIGINT PRIMARY KEY, name VARCHAR(100), enable CHAR(1) DEFAULT '1', amtprecision INT DEFAULT 2);
CREATE TABLE bd_exratetable (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE bd_exrate (id BIGINT PRIMARY KEY, exratetable BIGINT REFERENCES bd_exratetable(id),
    orgcur BIGINT REFERENCES bd_currency(id), cur BIGINT REFERENCES bd_currency(id), excval DECIMAL(23,10), effectdate TIMESTAMP);
CREATE TABLE bd_periodtype (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE bd_period (id BIGINT PRIMARY KEY, name VARCHAR(100), periodtype BIGINT REFERENCES bd_periodtype(id),
    begindate TIMESTAMP, enddate TIMESTAMP);
CREATE TABLE bd_accountingsys_base (id BIGINT PRIMARY KEY, baseacctorg BIGINT REFERENCES bos_org(id),
    basecurrrency BIGINT REFERENCES bd_currency(id), exratetable BIGINT REFERENCES bd_exratetable(id));
CREATE TABLE bd_supplier (id BIGINT PRIMARY KEY, name VARCHAR(100), internal_company BIGINT DEFAULT 0);
CREATE TABLE bd_customer (id BIGINT PRIMARY KEY, name VARCHAR(100), internal_company BIGINT DEFAULT 0);
CREATE TABLE bd_bebank (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE bd_accountbanks (id BIGINT PRIMARY KEY, number VARCHAR(100));
CREATE TABLE bd_finorginfo (id BIGINT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE cas_cashmgtinit (id BIGINT PRIMARY KEY, org BIGINT REFERENCES bos_org(id), isfinishinit BOOLEAN DEFAULT FALSE,
    currency BIGINT REFERENCES bd_currency(id), exratetable BIGINT REFERENCES bd_exratetable(id),
    periodtype BIGINT REFERENCES bd_periodtype(id), currentperiod BIGINT REFERENCES bd_period(id));
CREATE TABLE cdm_billtype (id BIGINT PRIMARY KEY, name VARCHAR(100), settlementtype VARCHAR(10), enable CHAR(1) DEFAULT '1',
    billmedium VARCHAR(10));
CREATE TABLE cdm_billpool (id BIGINT PRIMARY KEY, name VARCHAR(100), number VARCHAR(100));

CREATE TABLE cdm_receivablebill (id BIGINT PRIMARY KEY, billno VARCHAR(100), rptype VARCHAR(20),
    company BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id),
    draftbilltype BIGINT REFERENCES cdm_billtype(id), billpool BIGINT REFERENCES cdm_billpool(id),
    billstatus VARCHAR(10) DEFAULT 'C', draftbillstatus VARCHAR(20), draftbilltranstatus VARCHAR(20) DEFAULT 'success',
    bizdate TIMESTAMP, bizfinishdate TIMESTAMP, issuedate TIMESTAMP, acceptdate TIMESTAMP, draftbillexpiredate TIMESTAMP,
    amount DECIMAL(23,10), originalsubbillamount DECIMAL(23,10), lockedamount DECIMAL(23,10), usedamount DECIMAL(23,10),
    availableamount DECIMAL(23,10), draftbillno VARCHAR(100), isequalbill BOOLEAN DEFAULT FALSE, supperbillid BIGINT DEFAULT 0,
    equaltradebillid BIGINT DEFAULT 0, ispayinterest BOOLEAN DEFAULT FALSE, paybilltype VARCHAR(50), guarantee VARCHAR(50),
    acceptername VARCHAR(100), accepterfinorg BIGINT REFERENCES bd_finorginfo(id), bankaccount BIGINT REFERENCES bd_accountbanks(id),
    draweraccount BIGINT REFERENCES bd_accountbanks(id), drawerbank BIGINT REFERENCES bd_bebank(id),
    receiverbank BIGINT REFERENCES bd_bebank(id), accepterbank BIGINT REFERENCES bd_bebank(id),
    creator BIGINT REFERENCES bos_user(id), modifier BIGINT REFERENCES bos_user(id), lockbilluser BIGINT REFERENCES bos_user(id),
    poollockorg BIGINT REFERENCES bos_org(id), createtime TIMESTAMP, modifytime TIMESTAMP,
    claimnoticebillno VARCHAR(100), eledraftstatus VARCHAR(50), eledraftstatusnew VARCHAR(50), elccirculatestatus VARCHAR(50),
    electag VARCHAR(50), description VARCHAR(255), drawername VARCHAR(100), draweraccountname VARCHAR(100),
    drawerbankname VARCHAR(100), drawerbankno VARCHAR(100), receivername VARCHAR(100), receiveraccount VARCHAR(100),
    receiverbankno VARCHAR(100), accepteraccount VARCHAR(100), accepterbankname VARCHAR(100), accepterbankno VARCHAR(100),
    isrefund BOOLEAN DEFAULT FALSE, refunddesc VARCHAR(255), istransfer BOOLEAN DEFAULT FALSE, acceptno VARCHAR(100),
    source VARCHAR(50), delivername VARCHAR(100), recbody VARCHAR(100), beendorsor VARCHAR(100), use VARCHAR(255),
    isvoucher BOOLEAN DEFAULT FALSE, lockbilltime TIMESTAMP, predictunlocktime TIMESTAMP, returnnotetag VARCHAR(50),
    subbillquantity INT, subbillrange VARCHAR(100), issplit BOOLEAN DEFAULT FALSE, billidentitycode VARCHAR(100),
    originalsubbillrang VARCHAR(100), sourcebillid BIGINT, sourcebilltype VARCHAR(100), isendorsepay BOOLEAN DEFAULT FALSE,
    locksourcebilltype VARCHAR(100), locksourcebillid BIGINT, poollockstatus VARCHAR(50));
CREATE SYNONYM cdm_payablebill FOR cdm_receivablebill;
CREATE SYNONYM cdm_billdetail FOR cdm_receivablebill;

CREATE TABLE cdm_drafttradebill (id BIGINT PRIMARY KEY, billno VARCHAR(100), tradetype VARCHAR(20), rptype VARCHAR(20),
    company BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id),
    drafttype BIGINT REFERENCES cdm_billtype(id), billstatus VARCHAR(10) DEFAULT 'C',
    draftbilltranstatus VARCHAR(20) DEFAULT 'success', amount DECIMAL(23,10), bizdate TIMESTAMP, bizfinishdate TIMESTAMP,
    createtime TIMESTAMP, modifytime TIMESTAMP, beendorsor BIGINT, beendorsortext VARCHAR(100), payeetypetext VARCHAR(50));
CREATE TABLE cdm_drafttradebill_entrys (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES cdm_drafttradebill(id),
    draftbill BIGINT REFERENCES cdm_receivablebill(id), billlogid BIGINT DEFAULT 0, billamt DECIMAL(23,10),
    transtatus VARCHAR(20) DEFAULT 'success');
CREATE TABLE cdm_drafttradebill_discountentry (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES cdm_drafttradebill(id),
    dis_selectbillid BIGINT REFERENCES cdm_receivablebill(id), dis_interest DECIMAL(23,10));
CREATE TABLE cdm_draftbill_log (id BIGINT PRIMARY KEY, issplit BOOLEAN DEFAULT FALSE, draftid BIGINT, splitedsubbillid BIGINT);

CREATE TABLE cdm_billpoolbiz (id BIGINT PRIMARY KEY, businesstype VARCHAR(20), billpool BIGINT REFERENCES cdm_billpool(id),
    company BIGINT REFERENCES bos_org(id), currency BIGINT REFERENCES bd_currency(id), bizdate TIMESTAMP, amount DECIMAL(23,10));
CREATE TABLE cdm_billpoolbiz_entryentity (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES cdm_billpoolbiz(id),
    e_draftbill BIGINT REFERENCES cdm_receivablebill(id), e_billamt DECIMAL(23,10));

CREATE TABLE fbd_suretybill (id BIGINT PRIMARY KEY, surplusamount DECIMAL(23,10));
CREATE TABLE fbd_suretybill_entry (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES fbd_suretybill(id),
    debtbillid BIGINT, debttype VARCHAR(50), suretyamount DECIMAL(23,10), suretysource VARCHAR(50));

CREATE TABLE cfm_feebill (id BIGINT PRIMARY KEY, appsource VARCHAR(20), billstatus VARCHAR(10) DEFAULT 'C', payamt DECIMAL(23,10));
CREATE TABLE cfm_feebill_entry (id BIGINT PRIMARY KEY, parentid BIGINT REFERENCES cfm_feebill(id), srcbillid BIGINT);
